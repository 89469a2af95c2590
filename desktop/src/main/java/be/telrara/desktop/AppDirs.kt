/*
 * Works out the per-OS application data folder and restricts file permissions. os() classifies the
 * os.name string and defaults to LINUX. dataDir() turns that result, a home path and an
 * environment lookup into a folder. Every input has a system default but can be passed in.
 */
package be.telrara.desktop

import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions

/**
 * Per-OS data directory of the application.
 */
object AppDirs {

    enum class Os { MAC, WINDOWS, LINUX }

    fun os(osName: String = System.getProperty("os.name")): Os {
        val n = osName.lowercase()
        return when {
            n.contains("mac") || n.contains("darwin") -> Os.MAC
            // This check must follow the mac check, because "darwin" contains "win" and would
            // otherwise map to WINDOWS.
            n.contains("win") -> Os.WINDOWS
            else -> Os.LINUX
        }
    }

    fun dataDir(
        os: Os = os(),
        home: String = System.getProperty("user.home"),
        env: (String) -> String? = System::getenv,
    ): File {
        return when (os) {
            Os.MAC -> File(home, "Library/Application Support/Telrara")
            Os.WINDOWS -> {
                val appData = env("APPDATA")?.takeIf { it.isNotBlank() } ?: "$home\\AppData\\Roaming"
                File(appData, "Telrara")
            }
            Os.LINUX -> {
                // An unset or blank XDG_DATA_HOME falls back to home/.local/share, for example
                // /home/u/.local/share/telrara.
                val xdg = env("XDG_DATA_HOME")?.takeIf { it.isNotBlank() } ?: "$home/.local/share"
                File(xdg, "telrara")
            }
        }
    }

    /** Restrict a file to the owner read/write (POSIX 0600). Best-effort: failures are ignored. */
    fun ownerOnly(file: File) {
        runCatching {
            Files.setPosixFilePermissions(
                file.toPath(),
                PosixFilePermissions.fromString("rw-------"),
            )
        }
    }
}
