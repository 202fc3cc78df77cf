/*
 * Subclasses FileProvider unchanged, giving a separate provider class to declare.
 */
package com.netease.rn.versionmanage;

import androidx.core.content.FileProvider;

public class RNVersionManageFileProvider extends FileProvider {
}
