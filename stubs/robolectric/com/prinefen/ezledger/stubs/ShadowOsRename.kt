// Stands in for android.system.Os.rename (libcore's rename(2)), which Robolectric's Os leaves undone: moves the file,
// replacing the target, as rename(2) does within one directory.
// Tests turn it on with @Config(shadows = [ShadowOsRename::class]).
package com.prinefen.ezledger.stubs

import android.system.Os
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(Os::class)
class ShadowOsRename {
    companion object {
        @JvmStatic @Implementation
        fun rename(oldPath: String, newPath: String) {
            Files.move(File(oldPath).toPath(), File(newPath).toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        }
    }
}
