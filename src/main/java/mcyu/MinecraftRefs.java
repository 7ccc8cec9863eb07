/*
 * Maps the os.name system property to an EnumOS2 value and, from that, names the game directory
 * under user.home or APPDATA. getMinecraftDir calls getOs at every call, so changing os.name
 * between calls changes the answer.
 */
package mcyu;

import java.io.File;

/**
 * The game's operating system and data directory, worked out from the system properties at each
 * call.
 */
public class MinecraftRefs {
  
  public static EnumOS2 getOs() {
    String osName = System.getProperty("os.name").toLowerCase(); //$NON-NLS-1$
    // The checks run in this order on substrings of the lowercased name, and the first match wins:
    // "Windows 10" gives windows, "SunOS" gives solaris, and "FreeBSD" matches nothing and gives
    // unknown.
    if (osName.contains("win")) { //$NON-NLS-1$
      return EnumOS2.windows;
    }
    if (osName.contains("mac")) { //$NON-NLS-1$
      return EnumOS2.macos;
    }
    if (osName.contains("solaris") || osName.contains("sunos")) { //$NON-NLS-1$ //$NON-NLS-2$
      return EnumOS2.solaris;
    }
    if (osName.contains("linux") || osName.contains("unix")) { //$NON-NLS-1$ //$NON-NLS-2$
      return EnumOS2.linux;
    }
    return EnumOS2.unknown;
  }
  
  
  /**
   * Only names the directory; it may not exist.
   */
  public static File getMinecraftDir() {
    String home = System.getProperty("user.home"); //$NON-NLS-1$
    switch (getOs()) {
      case linux:
      case solaris:
        return new File(home, ".minecraft"); //$NON-NLS-1$
      case windows:
        String appData = System.getenv("APPDATA"); //$NON-NLS-1$
        // When APPDATA is unset, this falls back to user.home, giving home/.minecraft as on linux.
        return new File(appData != null ? appData : home, ".minecraft"); //$NON-NLS-1$
      case macos:
        return new File(home, "Library/Application Support/minecraft"); //$NON-NLS-1$
      default:
        return new File(home, "minecraft"); //$NON-NLS-1$
    }
  }
  
}
