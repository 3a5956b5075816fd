/*
 * Turns free-form guest OS strings into a platform bucket (Linux, Windows, Other or
 * Paravirtualization), a readable guest OS name, or a Windows type key. Every public method passes
 * its input through normalizeOsKey before matching, so case does not matter and spaces, hyphens
 * and underscores are treated alike. Linux names are recognized by prefix and then by the first
 * number in the key. That number must be in a per-distribution set, or the result falls back to
 * "Linux". Windows names are reduced by canonicalWindowsType to a key such as windows_2012R2x64,
 * and both windowsDisplayName and pickGuestOsType build on that key. The only state is immutable
 * static patterns and version sets.
 */
package org.fenlario.adapter.service.vm;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.util.StringUtils;

final class OsTypeResolver {

    /**
     * Captures the first number in a key plus at most one dot- or underscore-separated part, so
     * "openeuler_22_03_lts" yields "22_03" and "ubuntu_22.04" yields "22.04"; any further version
     * parts are ignored.
     */
    private static final Pattern versionPattern = Pattern.compile("(\\d+(?:[._]\\d+)?)");
    /**
     * Matched against the whole normalized key to recognize keys already in canonical form, such
     * as windows_xp, windows_nt_4_0, windows_10 or windows_2012r2x64.
     */
    private static final Pattern windowsPattern = Pattern.compile("windows_(?:xp|nt_4_0|\\d+(?:[._]\\d+)?(?:r2)?(?:x64)?)");

    /**
     * Major versions that get a versioned display name; a version outside its set, or no version
     * at all, makes versionedName return "Linux".
     */
    private static final Set<String> centosVersions = setOf("5", "6", "7", "8", "9");
    private static final Set<String> rhelVersions = setOf("5", "6", "7", "8", "9", "10");
    private static final Set<String> ubuntuVersions = setOf("14", "16", "18", "20", "22", "24");
    private static final Set<String> debianVersions = setOf("7", "8", "9", "10", "11", "12", "13");

    private static final Set<String> slesVersions = setOf("11", "12", "15");
    private static final Set<String> sledVersions = setOf("11", "12");
    private static final Set<String> rockyVersions = setOf("8", "9", "10");
    private static final Set<String> anolisVersions = setOf("7", "8");
    private static final Set<String> almaVersions = setOf("9", "10");
    private static final Set<String> oracleVersions = setOf("7", "8", "9", "10");
    /**
     * Compared against the full dotted release rather than the major number, because these
     * releases have the form 22.03.
     */
    private static final Set<String> openEulerVersions = setOf("20.03", "22.03", "24.03");

    private OsTypeResolver() {
    }

    /**
     * Blank input gives null and anything unrecognized gives "Other"; the Linux prefixes are
     * tested before the Windows ones.
     */
    static String platformOf(String value) {
        if (!StringUtils.hasText(value)) {
            return null;
        }

        String normalized = normalizeOsKey(value);
        if ("paravirtualization".equals(normalized)) {
            return "Paravirtualization";
        }
        if ("windowsvirtio".equals(normalized)
                || "windows_virtio".equals(normalized)
                || "win_virtio".equals(normalized)) {
            return "Windows";
        }
        if (isLinux(normalized)) {
            return "Linux";
        }
        if (isWindows(normalized)) {
            return "Windows";
        }
        if ("other".equals(normalized)) {
            return "Other";
        }

        return "Other";
    }

    /**
     * Tries Linux distributions first, then Windows, then BSD and Solaris; a non-blank value that
     * matches none of them is returned trimmed but otherwise unchanged, and a blank value falls
     * back to normalizedPlatform. For example "CentOS 7" normalizes to centos_7 and gives "CentOS
     * 7", while "Ubuntu 12.04" has major version 12, which is not in the set, and gives "Linux".
     */
    static String resolveGuestOsType(String value, String normalizedPlatform) {
        if (StringUtils.hasText(value)) {
            String trimmed = value.trim();
            String normalized = normalizeOsKey(trimmed);
            String linuxGuestOsType = linuxDisplayName(normalized);
            if (linuxGuestOsType != null) {
                return linuxGuestOsType;
            }
            if ("linux".equals(normalized)) {
                return "Linux";
            }

            // Gets the trimmed original rather than the normalized key, because
            // canonicalWindowsType checks which separator follows "windows" in the original text.
            String windowsGuestOsType = windowsDisplayName(trimmed);
            if (windowsGuestOsType != null) {
                return windowsGuestOsType;
            }
            if ("other".equals(normalized)) {
                return "Other";
            }
            // Catches Linux prefixes that linuxDisplayName leaves unmapped, such as alpine, rhcos
            // or other_linux_64, so they still resolve to the generic name.
            if (isLinux(normalized)) {
                return "Linux";
            }
            String otherGuestOsType = bsdOrSolarisName(normalized);
            if (otherGuestOsType != null) {
                return otherGuestOsType;
            }
            return trimmed;
        }

        return normalizedPlatform;
    }

    /**
     * A Windows key derived from guestOsType wins over one derived from platform; if neither is
     * Windows, the result is the trimmed guestOsType, else the trimmed platform, else "other".
     * E.g. platform "Windows" with guest "Win 10" gives windows_10, while platform "Linux" with
     * guest "Ubuntu 22" gives "Ubuntu 22".
     */
    static String pickGuestOsType(String platform, String guestOsType) {
        String guest = canonicalWindowsType(guestOsType);
        if (guest != null) {
            return guest;
        }

        String platformOs = canonicalWindowsType(platform);
        if (platformOs != null) {
            return platformOs;
        }

        return StringUtils.hasText(guestOsType) ? guestOsType.trim()
                : StringUtils.hasText(platform) ? platform.trim() : "other";
    }

    /**
     * Because it goes through platformOf, blank input and Paravirtualization both end up as Other.
     */
    static String osFamilyOf(String osType) {
        String normalizedPlatform = platformOf(osType);
        if ("Windows".equals(normalizedPlatform)) {
            return "Windows";
        }
        if ("Linux".equals(normalizedPlatform)) {
            return "Linux";
        }
        return "Other";
    }

    /**
     * Only the start of the key is checked, so any version or architecture suffix is accepted,
     * e.g. rocky_9_x86_64.
     */
    private static boolean isLinux(String normalized) {
        return "linux".equals(normalized)
                || normalized.startsWith("other_linux")
                || normalized.startsWith("linux_")
                || normalized.startsWith("rhel")
                || normalized.startsWith("rhcos")
                || normalized.startsWith("redhat")
                || normalized.startsWith("red_hat")
                || normalized.startsWith("centos")
                || normalized.startsWith("ubuntu")
                || normalized.startsWith("debian")
                || normalized.startsWith("sles")
                || normalized.startsWith("sled")
                || normalized.startsWith("suse")
                || normalized.startsWith("oracle_linux")
                || normalized.startsWith("ol_")
                || normalized.startsWith("rocky")
                || normalized.startsWith("almalinux")
                || normalized.startsWith("alma_linux")
                || normalized.startsWith("alpine")
                || normalized.startsWith("fedora")
                || normalized.startsWith("opensuse")
                || normalized.startsWith("open_suse")
                || normalized.startsWith("openeuler")
                || normalized.startsWith("open_euler")
                || normalized.startsWith("kylin")
                || normalized.startsWith("neokylin")
                || normalized.startsWith("neo_kylin")
                || normalized.startsWith("uos")
                || normalized.startsWith("anolis")
                || normalized.startsWith("amazon_linux");
    }

    // Maps a Windows OS name to its canonical type key (e.g. "windows_2012R2x64"), or null if it is not Windows.
    private static String canonicalWindowsType(String value) {
        if (!StringUtils.hasText(value)) {
            return null;
        }

        String normalized = normalizeOsKey(value);
        // The original text must have an underscore or hyphen right after "windows" for this
        // branch to apply. "Windows 2016", written with a space, skips it and is handled by the
        // version extraction below, giving windows_2016x64 rather than windows_2016.
        if (isWindowsKey(value, normalized)) {
            return fixWindowsKeyCase(normalized);
        }

        // These checks run before version extraction, which would otherwise read "winnt4_0" as
        // version 4_0 and return windows_4_0x64.
        if ("windows_nt_4_0".equals(normalized)
                || "windows_nt_4.0".equals(normalized)
                || "windowsnt4_0".equals(normalized)
                || "windowsnt4.0".equals(normalized)
                || "winnt4_0".equals(normalized)
                || "winnt4.0".equals(normalized)
                || "windows_nt".equals(normalized)
                || "winnt".equals(normalized)) {
            return "windows_nt_4_0";
        }

        if ("windows_xp".equals(normalized) || "windowsxp".equals(normalized) || "winxp".equals(normalized)) {
            return "windows_xp";
        }

        // Any other name starting with "win" is keyed by its first number. Versions 7, 8, 10, 11,
        // 2022 and 2025 keep a bare key. Other versions get x64, or r2x64 when an R2 marker
        // follows the digits. For example "Windows Server 2012 R2" normalizes to
        // windows_server_2012_r2, yields 2012 with R2, and returns windows_2012R2x64; "Win 8.1"
        // yields 8_1 and returns windows_8_1x64.
        Matcher matcher = versionPattern.matcher(normalized);
        if ((normalized.startsWith("windows") || normalized.startsWith("win")) && matcher.find()) {
            String version = matcher.group(1).replace('.', '_');
            if (version.matches("\\d+(?:_\\d+)?")) {
                if ("7".equals(version) || "8".equals(version) || "10".equals(version) || "11".equals(version)
                        || "2022".equals(version) || "2025".equals(version)) {
                    return "windows_" + version;
                }
                return fixWindowsKeyCase("windows_" + version + (isWindowsR2(normalized) ? "r2x64" : "x64"));
            }
        }

        // A name with no number maps to the generic key only if it is one of these exact
        // spellings; anything else, such as "windows_server", gives null.
        if ("windows".equals(normalized)
                || "windowsvirtio".equals(normalized)
                || "windows_virtio".equals(normalized)
                || "win_virtio".equals(normalized)) {
            return "windows";
        }
        return null;
    }

    /**
     * Keys without an entry here, such as windows_2000x64 from "Win2000" or windows_11x64, give
     * null, so resolveGuestOsType goes on to its later checks.
     */
    private static String windowsDisplayName(String value) {
        String ovirtType = canonicalWindowsType(value);
        if (ovirtType == null) {
            return null;
        }

        // normalizeOsKey lowercases windows_2012R2x64 to windows_2012r2x64, so fixWindowsKeyCase
        // must be applied again before comparing against the upper-case R2 keys below.
        String canonical = fixWindowsKeyCase(normalizeOsKey(ovirtType));
        if ("windows".equals(canonical)) {
            return "Windows";
        }
        if ("windows_xp".equals(canonical)) {
            return "Windows xp";
        }
        if ("windows_nt_4_0".equals(canonical)) {
            return "Windows NT 4.0";
        }
        if ("windows_2003".equals(canonical) || "windows_2003x64".equals(canonical)) {
            return "WindowsServer 2003";
        }
        if ("windows_2008".equals(canonical) || "windows_2008x64".equals(canonical)) {
            return "WindowsServer 2008";
        }
        if ("windows_2008R2x64".equals(canonical)) {
            return "WindowsServer 2008 R2";
        }
        if ("windows_2012x64".equals(canonical)) {
            return "WindowsServer 2012";
        }
        if ("windows_2012R2x64".equals(canonical)) {
            return "WindowsServer 2012 R2";
        }
        if ("windows_2016x64".equals(canonical)) {
            return "WindowsServer 2016";
        }
        if ("windows_2019x64".equals(canonical)) {
            return "WindowsServer 2019";
        }
        if ("windows_2022".equals(canonical) || "windows_2022x64".equals(canonical)) {
            return "WindowsServer 2022";
        }
        if ("windows_2025".equals(canonical) || "windows_2025x64".equals(canonical)) {
            return "WindowsServer 2025";
        }
        if ("windows_7".equals(canonical) || "windows_7x64".equals(canonical)) {
            return "Windows 7";
        }
        if ("windows_8".equals(canonical) || "windows_8x64".equals(canonical)
                || "windows_8_1".equals(canonical) || "windows_8_1x64".equals(canonical)) {
            return "Windows 8";
        }
        if ("windows_10".equals(canonical) || "windows_10x64".equals(canonical)) {
            return "Windows 10";
        }
        if ("windows_11".equals(canonical)) {
            return "Windows 11";
        }
        return null;
    }

    /**
     * True when digits are followed, with at most one underscore between, by r2 that either ends
     * the key or is followed by an underscore: windows_2008_r2_x64 and win2008r2 match, but
     * windows_2008r2x64 does not.
     */
    private static boolean isWindowsR2(String normalized) {
        return normalized.matches(".*\\d+(?:_)?r2(?:_.*)?$");
    }

    // Canonical R2 keys use an upper-case "R2".
    private static String fixWindowsKeyCase(String normalized) {
        if ("windows_2008r2x64".equals(normalized)) {
            return "windows_2008R2x64";
        }
        if ("windows_2012r2x64".equals(normalized)) {
            return "windows_2012R2x64";
        }
        return normalized;
    }

    /**
     * raw is lowercased but keeps its original separators, so only input written with an
     * underscore or hyphen right after "windows" passes; the full-pattern match runs on the
     * normalized key.
     */
    private static boolean isWindowsKey(String value, String normalized) {
        String raw = value.trim().toLowerCase(Locale.ROOT);
        return (raw.startsWith("windows_") || raw.startsWith("windows-"))
                && windowsPattern.matcher(normalized).matches();
    }

    /**
     * Only freebsd, freebsd_ keys and exactly solaris or solaris_10 are recognized; anything else
     * gives null.
     */
    private static String bsdOrSolarisName(String normalized) {
        if ("freebsd".equals(normalized) || normalized.startsWith("freebsd_")) {
            return "FreeBSD";
        }
        if ("solaris".equals(normalized) || "solaris_10".equals(normalized)) {
            return "Solaris 10";
        }
        return null;
    }

    /**
     * Returns null only when no family prefix matches; a known family with an unknown or missing
     * version still returns a value, usually "Linux", so resolveGuestOsType stops at the first
     * result. centos_stream must be tested before the broader centos prefix.
     */
    private static String linuxDisplayName(String normalized) {
        if ("linux".equals(normalized) || "other_linux".equals(normalized) || normalized.startsWith("linux_")) {
            return "Linux";
        }
        if (normalized.startsWith("centos_stream")) {
            String version = majorVersion(normalized);
            return "9".equals(version) ? "CentOS Stream 9" : "Linux";
        }
        if (normalized.startsWith("centos")) {
            return versionedName("CentOS ", normalized, centosVersions);
        }
        if (normalized.startsWith("rhel") || normalized.startsWith("redhat") || normalized.startsWith("red_hat")) {
            return versionedName("RHEL ", normalized, rhelVersions);
        }
        if (normalized.startsWith("ubuntu")) {
            return versionedName("Ubuntu ", normalized, ubuntuVersions);
        }
        if (normalized.startsWith("debian")) {
            return versionedName("Debian ", normalized, debianVersions);
        }
        // Fedora keeps its family name even without a supported version, e.g. fedora_40 gives
        // "Fedora".
        if (normalized.startsWith("fedora")) {
            String version = majorVersion(normalized);
            return "42".equals(version) ? "Fedora 42" : "Fedora";
        }
        if (normalized.startsWith("sles") || normalized.startsWith("suse_linux_enterprise_server")) {
            return versionedName("SUSE Linux Enterprise Server ", normalized, slesVersions);
        }
        if (normalized.startsWith("sled") || normalized.startsWith("suse_linux_enterprise_desktop")) {
            return versionedName("SUSE Linux Enterprise Desktop ", normalized, sledVersions);
        }
        if (normalized.startsWith("opensuse") || normalized.startsWith("open_suse")) {
            // openSUSE keys are checked against the SLES version set.
            return versionedName("openSUSE Leap ", normalized, slesVersions);
        }
        if (normalized.startsWith("rocky")) {
            return versionedName("Rocky Linux ", normalized, rockyVersions);
        }
        if (normalized.startsWith("anolis")) {
            return versionedName("Anolis OS ", normalized, anolisVersions);
        }
        if (normalized.startsWith("almalinux") || normalized.startsWith("alma_linux")) {
            return versionedName("AlmaLinux ", normalized, almaVersions);
        }
        if (normalized.startsWith("oracle_linux") || normalized.startsWith("ol_")) {
            return versionedName("Oracle Linux ", normalized, oracleVersions);
        }
        if (normalized.startsWith("amazon_linux")) {
            String version = majorVersion(normalized);
            return "2023".equals(version) ? "Amazon Linux 2023" : "Linux";
        }
        if (normalized.startsWith("openeuler") || normalized.startsWith("open_euler")) {
            return dottedVersionedName("openEuler ", normalized, openEulerVersions);
        }
        // Kylin-family versions are found by substring search rather than versionPattern. The
        // tests run in order and the first hit wins, so neokylin_v7_update6 gives "NeoKylin V7
        // Update6", and kylin_11 matches none of v10, _10, v7 or _7 and gives "Kylin 11".
        if (normalized.startsWith("neokylin") || normalized.startsWith("neo_kylin")) {
            if (normalized.contains("update6")) {
                return "NeoKylin V7 Update6";
            }
            return normalized.contains("v7") || normalized.contains("_7") ? "NeoKylin V7" : "Linux";
        }
        if (normalized.startsWith("kylin")) {
            if (normalized.contains("v10") || normalized.contains("_10")) {
                return "Kylin V10";
            }
            if (normalized.contains("v7") || normalized.contains("_7")) {
                return "Kylin V7";
            }
            if (normalized.contains("_11")) {
                return "Kylin 11";
            }
            if (normalized.contains("_4")) {
                return "Kylin 4";
            }
            return "Linux";
        }
        if (normalized.startsWith("uos")) {
            String version = majorVersion(normalized);
            return "20".equals(version) ? "UOS 20" : "Linux";
        }
        return null;
    }

    /**
     * Example: rhel_8_6 has full version 8.6 and major version 8, which is in the RHEL set, giving
     * "RHEL 8".
     */
    private static String versionedName(String prefix, String normalized, Set<String> supportedVersions) {
        String version = majorVersion(normalized);
        return version != null && supportedVersions.contains(version) ? prefix + version : "Linux";
    }

    /**
     * Example: openeuler_22_03_lts yields 22.03, which is in the set, giving "openEuler 22.03";
     * openeuler_21_09 gives "Linux".
     */
    private static String dottedVersionedName(String prefix, String normalized, Set<String> supportedVersions) {
        String version = fullVersion(normalized);
        return version != null && supportedVersions.contains(version) ? prefix + version : "Linux";
    }

    /**
     * Keeps the part before the first dot; a key with no digits gives null.
     */
    private static String majorVersion(String normalized) {
        String version = fullVersion(normalized);
        if (version == null) {
            return null;
        }
        int dotIndex = version.indexOf('.');
        return dotIndex >= 0 ? version.substring(0, dotIndex) : version;
    }

    /**
     * Underscores inside the match become dots, so ubuntu_22_04 and ubuntu_22.04 both give 22.04.
     */
    private static String fullVersion(String normalized) {
        Matcher matcher = versionPattern.matcher(normalized);
        return matcher.find() ? matcher.group(1).replace('_', '.') : null;
    }

    private static Set<String> setOf(String... values) {
        return new HashSet<>(Arrays.asList(values));
    }

    /**
     * Any key starting with "windows" counts, but "win" must be followed by one of the listed
     * fragments, so "wine" is not Windows.
     */
    private static boolean isWindows(String normalized) {
        return "windows".equals(normalized)
                || normalized.startsWith("windows")
                || normalized.startsWith("win_")
                || normalized.startsWith("win2k")
                || normalized.startsWith("win20")
                || normalized.startsWith("winnt")
                || normalized.startsWith("winxp")
                || normalized.startsWith("win7")
                || normalized.startsWith("win8")
                || normalized.startsWith("win10")
                || normalized.startsWith("win11");
    }

    /**
     * Trims the value, lowercases it in the root locale and turns hyphens and spaces into
     * underscores, so "Red Hat-8" becomes red_hat_8; two spaces in a row become two underscores.
     */
    private static String normalizeOsKey(String value) {
        return value.trim().toLowerCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
    }
}
