/*
 * Decides where media downloads can be stored, by comparing a required size in MB against the free
 * space that StatFs reports for the internal data partition and for primary external storage. The
 * checkStorage overloads estimate that size either from a fixed per-track cost for the current
 * offline format or from a byte count. They return 0 for external, 1 for internal and -1 for
 * neither, trying external first when it is mounted writable; canWriteInInternalStorage tries
 * internal first. getAllStorageLocations finds writable mount points listed in both /proc/mounts
 * and vold.fstab and removes those with identical contents.
 */
package com.selrarel.android.sdk.core;

import android.os.Environment;
import android.os.StatFs;

import com.selrarel.android.sdk.data.media.SWTrack;
import com.selrarel.android.sdk.tools.SWLog;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SWStorage {

    /**
     * Margin in MB added to the required amount when withOffsetSpace is true.
     */
    private static final double spaceInternalOffsetSecurity = 20;
    private static final double spaceExternalOffsetSecurity = 20;
    public static final String SD_CARD = "sdCard";
    public static final String EXTERNAL_SD_CARD = "externalSdCard";

    private static final double weightInMbForBitrate320 = 2.2;
    private static final double weightInMbForBitrate256 = 1.8;
    private static final double weightInMbForBitrate192 = 1.4;
    private static final double weightInMbForBitrate128 = 1;
    private static final int nbMinForTrack = 5;

    /**
     * While false, CHEAT_STORAGE_OFFSET adds 0; if true, 10000 MB is added to every required
     * amount in the canSave checks.
     */
    private static final boolean CHEAT_STORAGE_AUTO_BLOCK = false;
    private static final int CHEAT_STORAGE_OFFSET = 10000;

    /**
     * True only for MEDIA_MOUNTED_READ_ONLY; any other state, unmounted included, gives false.
     */
    private static boolean isExternalStorageReadOnly() {
        String extStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState)) {
            return true;
        }
        return false;
    }

    private static boolean isExternalStorageAvailable() {
        String extStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            return true;
        }
        return false;
    }

    private static double getAvailableInternalStorageMemory() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        // Blocks available to the app (root-reserved ones left out) times block size gives bytes.
        // Dividing by 1048576 gives MB, rounded up to two decimals.
        double availableSize = (double) stat.getAvailableBlocks() * (double) stat.getBlockSize();
        //One binary megabyte equals 1,048,576 bytes
        return roundAfterComma((availableSize / 1048576D), 2);
    }

    /**
     * Long division truncates to whole MB: 1,000,000 blocks of 4096 bytes give 4,096,000,000
     * bytes, which is 3906.25 MB and returns 3906.
     */
    private static long getTotalInternalStorageMemory() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        long totalBlocks = stat.getBlockCount();
        long size = stat.getBlockSize();
        //One binary megabyte equals 1,048,576 bytes
        return (size * totalBlocks) / (1024L * 1024L);
    }

    /**
     * Same computation as the internal case, on the primary external storage directory, rounded up
     * to two decimals.
     */
    private static double getAvailableExternalStorageMemory() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        double availableSize = (double) stat.getAvailableBlocks() * (double) stat.getBlockSize();
        //One binary megabyte equals 1,048,576 bytes
        return roundAfterComma((availableSize / 1048576D), 2);
    }

    private static long getTotalExternalStorageMemory() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long totalBlocks = stat.getBlockCount();
        long size = stat.getBlockSize();
        //One binary megabyte equals 1,048,576 bytes
        return (size * totalBlocks) / (1024L * 1024L);
    }

    /*
     * Check storage (position and available memory): returns 0 for external,
     * 1 for internal, -1 if the file can't be saved
     */

    //TODO: hardcoded value

    public static int checkStorage(List<SWTrack> lTrackList, final boolean withOffsetSpace) {
        // Only tracks with both offline and stream rights count, at 5, 9 or 11 MB for the LOW,
        // MEDIUM or HIGH format, compared case-insensitively; any other format skips the track.
        // Three MEDIUM tracks need 27 MB, so with the margin external storage must have more than
        // 47 MB free.
        double totalSize = 0.0;
        for (SWTrack trackItem : lTrackList) {
            if (trackItem.right_offline && trackItem.right_stream) {
                double trackSize;

                if (SWOfflineManager.getDefault().getOfflineFormat().equalsIgnoreCase(SWOfflineManager.OFFLINE_FORMAT_LOW)) {
                    trackSize = 5.0;
                } else if (SWOfflineManager.getDefault().getOfflineFormat().equalsIgnoreCase(SWOfflineManager.OFFLINE_FORMAT_MEDIUM)) {
                    trackSize = 9.0;
                } else if (SWOfflineManager.getDefault().getOfflineFormat().equalsIgnoreCase(SWOfflineManager.OFFLINE_FORMAT_HIGH)) {
                    trackSize = 11.0;
                } else {
                    continue;
                }

                totalSize += trackSize;
            }
        }
        long sizeInMb = (long) totalSize;
        // External storage is tried first, with internal as the fallback; when external is not
        // mounted writable, only internal is checked.
        if (isExternalStorageAvailable() && !isExternalStorageReadOnly()) {
            if (canSaveInExternalStorage(sizeInMb, withOffsetSpace) != -1) {
                return 0;
            }
            else if (canSaveInInternalStorage(sizeInMb, withOffsetSpace) != -1) {
                return 1;
            }
        }
        else if (canSaveInInternalStorage(sizeInMb, withOffsetSpace) != -1) {
            return 1;
        }

        return -1;
    }

    public static int checkStorage(SWTrack trackItem, final boolean withOffsetSpace) {
        // A track without both rights, or with an unknown format, counts as 0 MB, so the check
        // then only needs free space above the margin, or above 0 without it.
        double trackSize = 0.0;

        if (trackItem.right_offline && trackItem.right_stream) {
            if (SWOfflineManager.getDefault().getOfflineFormat().equalsIgnoreCase(SWOfflineManager.OFFLINE_FORMAT_LOW)) {
                trackSize = 5.0;
            } else if (SWOfflineManager.getDefault().getOfflineFormat().equalsIgnoreCase(SWOfflineManager.OFFLINE_FORMAT_MEDIUM)) {
                trackSize = 9.0;
            } else if (SWOfflineManager.getDefault().getOfflineFormat().equalsIgnoreCase(SWOfflineManager.OFFLINE_FORMAT_HIGH)) {
                trackSize = 11.0;
            }
        }
        long sizeInMb = (long) trackSize;
        if (isExternalStorageAvailable() && !isExternalStorageReadOnly()) {
            if (canSaveInExternalStorage(sizeInMb, withOffsetSpace) != -1) {
                return 0;
            }
            else if (canSaveInInternalStorage(sizeInMb, withOffsetSpace) != -1) {
                return 1;
            }
        }
        else if (canSaveInInternalStorage(sizeInMb, withOffsetSpace) != -1) {
            return 1;
        }

        return -1;
    }


    public static int checkStorage(final double pFileLength, final boolean withOffsetSpace) {
        // Bytes are rounded up to MB: 5,000,000 bytes is 4.768 MB and becomes 4.77.
        final double fileLengthInMB = convertBytesToMegaBytes(pFileLength);

        if (isExternalStorageAvailable() && !isExternalStorageReadOnly()) {
            if (canSaveInExternalStorage(fileLengthInMB, withOffsetSpace) != -1) {
                return 0;
            } else if (canSaveInInternalStorage(fileLengthInMB, withOffsetSpace) != -1) {
                return 1;
            }
        } else if (canSaveInInternalStorage(fileLengthInMB, withOffsetSpace) != -1) {
            return 1;
        }

        return -1;
    }

    /**
     * Same return codes as checkStorage, but internal storage is tried before external.
     */
    public static int canWriteInInternalStorage(final double pFileLength, final boolean withOffsetSpace) {
        final double fileLengthInMB = convertBytesToMegaBytes(pFileLength);

        if (canSaveInInternalStorage(fileLengthInMB, withOffsetSpace) != -1)
            return 1;
        else if (isExternalStorageAvailable() && !isExternalStorageReadOnly()) {
            if (canSaveInExternalStorage(fileLengthInMB, withOffsetSpace) != -1)
                return 0;
            else if (canSaveInInternalStorage(fileLengthInMB, withOffsetSpace) != -1)
                return 1;
        }
        return -1;
    }

    private static double convertBytesToMegaBytes(double fileLength) {
        return roundAfterComma((fileLength / 1048576D), 2);
    }

    /**
     * Rounds up, not to nearest: 2.341 with nb 2 gives ceil(234.1) = 235, so 2.35.
     */
    private static double roundAfterComma(double value, int nb) {
        double scale = (int) Math.pow(10, nb);
        return Math.ceil(value * scale) / scale;
    }

    /*
     * Methods save in
     */

    private static int canSaveInInternalStorage(final double amountStorageToDownload, final boolean withOffsetSpace) {
        // Returns 1 only when free space is strictly greater: 100 MB free against 80 MB plus the
        // 20 MB margin fails and gives -1.
        if (withOffsetSpace) {
            return getAvailableInternalStorageMemory() > (amountStorageToDownload + (spaceInternalOffsetSecurity + (CHEAT_STORAGE_AUTO_BLOCK ? CHEAT_STORAGE_OFFSET : 0))) ? 1 : -1;
        }
        else {
            return getAvailableInternalStorageMemory() > (amountStorageToDownload + (0 + (CHEAT_STORAGE_AUTO_BLOCK ? CHEAT_STORAGE_OFFSET : 0))) ? 1 : -1;
        }
    }

    private static int canSaveInExternalStorage(final double amountStorageToDownload, final boolean withOffsetSpace) {
        // Mirrors the internal check but returns 0, matching the external code used by
        // checkStorage.
        if (withOffsetSpace) {
            return getAvailableExternalStorageMemory() > (amountStorageToDownload + (spaceExternalOffsetSecurity + (CHEAT_STORAGE_AUTO_BLOCK ? CHEAT_STORAGE_OFFSET : 0))) ? 0 : -1;
        }
        else {
            return getAvailableExternalStorageMemory() > (amountStorageToDownload + (0 + (CHEAT_STORAGE_AUTO_BLOCK ? CHEAT_STORAGE_OFFSET : 0))) ? 0 : -1;
        }
    }

    /*
     * Check if sdCard is available
     */

    public static boolean isSdCardAvailable() {
        // True only when mounted read-write, the same test as isExternalStorageAvailable.
        String extStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            return true;
        }
        return false;
    }

    /*
     * Print storage infos
     */

    public static void getStorageInfos() {
        // Only logs, and only when DEBUG is on; nothing is returned.
        if (!isExternalStorageReadOnly() && isExternalStorageAvailable()) {
            if (SWSdk.DEBUG)
                SWLog.v("EXTERNAL STORAGE (0) :\n-> External storage available : " + getAvailableExternalStorageMemory() + " MB");
        } else {
            if (SWSdk.DEBUG)
                SWLog.w("External storage isn't available !");
        }

        if (SWSdk.DEBUG)
            SWLog.v("INTERNAL STORAGE (1) :\n-> Internal storage available : " + getAvailableInternalStorageMemory() + " MB");
    }

    public static boolean isAvailable() {
        String state = Environment.getExternalStorageState();

        // Unlike isWritable, a read-only mount also counts as available.
        if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        } else {
            return false;
        }
    }

    public static String getSdCardPath() {
        // Ends with a slash, so a file name can be appended directly.
        return Environment.getExternalStorageDirectory().getPath() + "/";
    }

    public static boolean isWritable() {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        } else {
            return false;
        }
    }

    public static Map<String, File> getAllStorageLocations() {
        // Keys are "sdCard" for the first location, "externalSdCard" for the second, then
        // "sdCard_2", "sdCard_3" and so on by the map size at insert time.
        Map<String, File> map = new ConcurrentHashMap<>(10);

        List<String> mounts = new CopyOnWriteArrayList<>();
        List<String> voldMounts = new CopyOnWriteArrayList<>();
        // Seeded in both lists so it survives the intersection below even when neither file
        // mentions it.
        mounts.add("/mnt/sdcard");
        voldMounts.add("/mnt/sdcard");

        // A failure reading either file is logged, and the list keeps whatever was collected up to
        // that point. Each file is closed whether it was read through or not.
        Scanner scanner = null;
        try {
            File mountFile = new File("/proc/mounts");
            if (mountFile.exists()) {
                scanner = new Scanner(mountFile);
                while (scanner.hasNext()) {
                    String line = scanner.nextLine();
                    // Only vold block devices count; the second space-separated field is taken as
                    // the mount point.
                    if (line.startsWith("/dev/block/vold/")) {
                        String[] lineElements = line.split(" ");
                        String element = lineElements[1];

                        // don't add the default mount path
                        // it's already in the list.
                        if (!element.equals("/mnt/sdcard"))
                            mounts.add(element);
                    }
                }
            }
        } catch (Exception e) {
            if (SWSdk.DEBUG) SWLog.e(e.toString());
        } finally {
            if (scanner != null) scanner.close();
        }

        scanner = null;
        try {
            File voldFile = new File("/system/etc/vold.fstab");
            if (voldFile.exists()) {
                scanner = new Scanner(voldFile);
                while (scanner.hasNext()) {
                    String line = scanner.nextLine();
                    if (line.startsWith("dev_mount")) {
                        String[] lineElements = line.split(" ");
                        // Takes the third field and cuts it at the first colon, so "/mnt/x:y"
                        // keeps "/mnt/x".
                        String element = lineElements[2];

                        if (element.contains(":"))
                            element = element.substring(0, element.indexOf(":"));

                        if (!element.equals("/mnt/sdcard"))
                            voldMounts.add(element);
                    }
                }
            }
        } catch (Exception e) {
            if (SWSdk.DEBUG) SWLog.e(e.toString());
        } finally {
            if (scanner != null) scanner.close();
        }

        // compare the values in the two Lists
        // keep only the mounts that are also listed in vold
        for (int i = 0; i < mounts.size(); i++) {
            String mount = mounts.get(i);

            if (!voldMounts.contains(mount))
                mounts.remove(i--);
        }

        voldMounts.clear();

        List<String> mountHash = new CopyOnWriteArrayList<>();

        for (String mount : mounts) {
            File root = new File(mount);

            // Only existing, writable directories are kept.
            if (root.exists() && root.isDirectory() && root.canWrite()) {
                File[] list = root.listFiles();

                // Fingerprint built from each entry's name hash and length; a later path listing
                // the same entries in the same order gives the same fingerprint and is skipped.
                String hash = "[";

                if (list != null) {
                    for (File f : list) {
                        hash += f.getName().hashCode() + ":" + f.length() + ", ";
                    }
                }

                hash += "]";

                if (!mountHash.contains(hash)) {
                    String key = SD_CARD + "_" + map.size();

                    if (map.size() == 0)
                        key = SD_CARD;
                    else if (map.size() == 1)
                        key = EXTERNAL_SD_CARD;

                    mountHash.add(hash);

                    map.put(key, root);
                }
            }
        }

        mounts.clear();

        // Never returns an empty map: it falls back to the primary external storage directory.
        if (map.isEmpty())
            map.put(SD_CARD, Environment.getExternalStorageDirectory());

        return map;
    }

}
