/*
 * Classifies file names as image, video or sound by their ending, ignoring case. A name counts as
 * a supported media file when any of the three checks matches.
 */
package com.meldaro.kidsshell.utilities;

public class FileUtils {
    private static final String[] imageExtensions = {"jpg", "jpeg", "gif", "bmp", "png"};
    private static final String[] videoExtensions = {"mp4", "avi", "mpg", "mpeg", "3gp", "mkv"};
    private static final String[] soundExtensions = {"mp3", "ogg"};

    public static boolean isImage(String fileName) {
        return isOfType(fileName, imageExtensions);
    }

    public static boolean isVideo(String fileName) {
        return isOfType(fileName, videoExtensions);
    }

    public static boolean isSound(String fileName) {
        return isOfType(fileName, soundExtensions);
    }

    public static boolean isMediaFileSupported(String fileName) {
        return isImage(fileName) || isSound(fileName) || isVideo(fileName);
    }

    /**
     * Matches a plain suffix, with no dot required: "Clip.MP4" is a video and "photo.PNG" is an
     * image. A null name gives false.
     */
    private static boolean isOfType(String fileName, String... types) {
        boolean found = false;

        if(fileName != null) {
            for (String type : types) {
                if (fileName.toLowerCase().endsWith(type.toLowerCase())) {
                    found = true;
                    break;
                }
            }
        }

        return found;
    }
}
