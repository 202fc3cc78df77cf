/*
 * An empty FileProvider subclass, giving FileProvider's behaviour under a separate class name.
 */
package com.netease.rn.share;

import androidx.core.content.FileProvider;

public class ShareFileProvider extends FileProvider {
}
