/*
 * Declares five operating system constants, the last named unknown.
 */
package mcyu;

public enum EnumOS2 {
  
  linux, solaris, windows, macos, unknown;
}
