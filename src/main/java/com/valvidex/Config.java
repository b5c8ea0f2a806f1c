/*
 * Holds the game's storage folders as shared static paths, with the downloads folder built from
 * the base path; setGamePath resets all three together.
 */
package com.valvidex;

public class Config {
    public static String APP_PATH = "/storage/emulated/0/GTAHoiUc/";
    public static final String DS_LINK = "https://game.example";
    public static final String VK_LINK = "https://game.example";
    public static final String YT_LINK = "https://game.example";
    public static String PATH_DOWNLOADS;
    public static String GAME_PATH; //Đường dẫn thư mục game (Có thể thay đổi trong trò chơi)

    static{
        // Runs once when the class loads, so assigning APP_PATH directly later leaves these paths
        // unchanged.
        PATH_DOWNLOADS = APP_PATH + "downloads/";
        GAME_PATH = APP_PATH;
    }

    public static void setGamePath(String path) {
        // Adds a missing trailing slash, so "/sdcard/game" becomes "/sdcard/game/downloads/"; a
        // null path throws NullPointerException.
        if(!path.endsWith("/")) path += "/";
        APP_PATH = path;
        GAME_PATH = path;
        PATH_DOWNLOADS = path + "downloads/";
    }
}
