// Stand-in for the type the IM SDK gives a plug-in's service implementations (the maker's product,
// written from its callers).
package com.netease.nimlib.service;

public interface AttachmentParser {
}
