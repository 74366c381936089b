/*
 * An empty FileProvider subclass; all behavior comes from FileProvider.
 */
package com.cyterix.easyplayer

import androidx.core.content.FileProvider

class UpdateFileProvider : FileProvider()
