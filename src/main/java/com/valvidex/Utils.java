/*
 * Finds the game installation, seeds its SAMP/settings.ini, and runs the play flow.
 * handleServerPlay writes the chosen server, host, port, voice flag and nickname into that ini. It
 * then has LauncherSession authenticate with a saved token, and on success starts the SAMP
 * activity and closes the launcher. Results are shown through a WebLauncherActivity when that is
 * the caller, otherwise as toasts or dialogs. An outdated-launcher result fetches the manifest and
 * may open ForceUpdateActivity. Static fields hold a download flag and an install type shared by
 * all callers, and the remaining helpers cover logging, file sizes, connectivity, storage
 * permission and diagnostics.
 */
package com.valvidex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.valvidex.game.BuildConfig;
import com.valvidex.launcher.Preferences;
import com.valvidex.launcher.activities.ForceUpdateActivity;
import com.valvidex.launcher.activities.SettingsActivity;
import com.valvidex.launcher.activities.WebLauncherActivity;
import com.valvidex.launcher.network.LauncherLogin;
import com.valvidex.launcher.network.LauncherSession;
import com.valvidex.launcher.network.ManifestManager;
import com.valvidex.launcher.network.model.LauncherManifest;
import com.valvidex.launcher.util.NicknameHelper;
import com.meldarex.mobile.game.SAMP;

import es.dmoral.toasty.Toasty;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.ini4j.Wini;
import org.json.JSONObject;

public class Utils extends AppCompatActivity {
	/**
	 * Process-wide flag read and written only through getDownloading and setDownloading, with no
	 * synchronization in this code.
	 */
	static boolean downloading = false;
	/**
	 * Current install mode, changed through setInstallType; it starts at 0, which equals none of
	 * the INSTALL_TYPE constants below.
	 */
	static Integer typeInstall = 0;
	public static Integer INSTALL_TYPE_CLIENT = 1;
	public static Integer INSTALL_TYPE_REINSTALL = 2;
	public static Integer INSTALL_TYPE_UPDATE_GAMEFILES = 3;
	public static Integer INSTALL_TYPE_GRAPHICS = 4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	/**
	 * Returns silently when no game directory is found; isGameInstalled may also repoint
	 * Config.GAME_PATH, so the paths built below use the location it found.
	 */
	public static void handleServerPlay(final Context context, final Activity activity, final int server) {
		if (!isGameInstalled()) return;

		File veridini = new File(Config.GAME_PATH + "data/ver.ini");

		if (veridini.exists()) {
			try {
				Wini ini = new Wini(veridini);
				Integer.parseInt(ini.get("versions", "gameFilesVersion"));
			}
			catch (Exception e) {
				Utils.writeLog(context, 'e', e.getMessage());
			}
		}

		File settingsini = new File(Config.GAME_PATH + "SAMP/settings.ini");

		// prepareSampDir writes a default settings.ini, so the check below normally passes; it
		// swallows write errors, so if the file still does not exist nothing further happens.
		if (!settingsini.exists()) Utils.prepareSampDir(Config.GAME_PATH);

		if (settingsini.exists()) {
			try {
				Wini ini = new Wini(settingsini);
				ini.put("client", "server", server);
				// Default endpoint, used unless the test server is active and normalizeServer
				// returns non-null. In that case the string is split at its last colon, so
				// "example.test:7778" gives host "example.test" and port 7778.
				String serverHost = "203.0.113.20";
				int serverPort = 7777;
				if (Preferences.isTestServerActive(context)) {
					String testServer = SettingsActivity.normalizeServer(Preferences.getString(context, "TEST_SERVER", ""));
					if (testServer != null) {
						int split = testServer.lastIndexOf(':');
						serverHost = testServer.substring(0, split);
						serverPort = Integer.parseInt(testServer.substring(split + 1));
					}
				}
				ini.put("client", "host", serverHost);
				ini.put("client", "port", serverPort);
				ini.put("gui", "VoiceChatEnable", Preferences.getBoolean(context, "VOICE_CHAT", true) ? "true" : "false");
				String nickname = NicknameHelper.getNickname(context);
				if (nickname != null && !nickname.isEmpty()) ini.put("client", "name", nickname);
				// The ini is saved before the settings sync call and before the session starts, so
				// these values are on disk however authentication ends.
				ini.store();
				SettingsActivity.applyToSettingsIni(context);
				// web is null when the caller is not a WebLauncherActivity; status then goes to
				// toasts and dialogs instead of the page.
				WebLauncherActivity web = activity instanceof WebLauncherActivity ? (WebLauncherActivity) activity : null;
				if (web != null) web.showStatus("Đang xác thực với máy chủ...", "info");
				else Toasty.info(context, "Đang xác thực với máy chủ...", Toast.LENGTH_SHORT).show();
				JSONObject prefs = new JSONObject();
				// A null nickname becomes empty so the token lookup gets a non-null key; the ini
				// name was written above only for a non-empty nickname.
				if (nickname == null) nickname = "";
				String savedToken = LauncherLogin.token(context, nickname);
				// Without a saved token no session is created; a non-web caller sees only the
				// earlier toast.
				if (savedToken.isEmpty()) {
					if (web != null) web.showStatus("Hãy đăng nhập hoặc đăng ký trước khi vào game.", "warn");
					return;
				}
				// The boolean before the callback is true only when a web activity exists and
				// takeOver() returns false. Both callbacks first check whether the activity is
				// finishing or destroyed, because they can arrive after the screen has closed.
				LauncherSession.create(serverHost, nickname, prefs, null, savedToken, false, web != null && !web.takeOver(), new LauncherSession.Callback() {
					// Marks the login as passed on the web page and asks the user about the other
					// session, using the server's message, readiness flag and delay; non-web
					// callers get no prompt.
					@Override public void onOnlineElsewhere(String onlineMessage, boolean commandReady, int delaySeconds) {
						if (activity.isFinishing() || activity.isDestroyed()) return;
						if (web != null) {
							web.loginResult(true);
							web.askOnline(onlineMessage, commandReady, delaySeconds);
						}
					}
					@Override public void onResult(boolean success, String message, String messageCode, boolean kick, String token) {
						if (activity.isFinishing() || activity.isDestroyed()) return;
						// For an expired or missing login, the stored login is cleared and the
						// message is replaced with a re-login prompt, which then reaches the error
						// display below.
						if (!success && ("remember_invalid".equals(messageCode) || "login_required".equals(messageCode))) {
							LauncherLogin.logout(context);
							message = "Phiên đăng nhập đã hết hạn. Hãy đăng nhập lại.";
						}
						// An outdated launcher counts as a finished login for the page, then the
						// update path takes over instead of the error display.
						if (!success && "launcher_outdated".equals(messageCode)) {
							if (web != null) web.loginResult(true);
							openUpdate(activity, web, message);
							return;
						}
						if (web != null) web.loginResult(success);
						// On success the game activity starts with no transition animation, and
						// the launcher finishes so back navigation does not return to it.
						if (success) {
							context.startActivity(new Intent(context, SAMP.class));
							activity.overridePendingTransition(0, 0);
							activity.finish();
							return;
						}
						// The retry button calls handleServerPlay again with the same arguments,
						// which rewrites the ini and redoes authentication.
						if (web != null) web.showStatus("Không vào được máy chủ: " + message, "error");
						else new AlertDialog.Builder(activity).setTitle("Không vào được máy chủ").setMessage(message)
							.setPositiveButton("Thử lại", (d, w) -> handleServerPlay(context, activity, server))
							.setNegativeButton("Đóng", null).show();
					}
				});
			}
			catch (IOException e) {
				Utils.writeLog(context, 'e', e.getMessage());
			}
		}
	}

	/**
	 * Shows the message first, then fetches the manifest; onError still gets a fallback manifest.
	 * ForceUpdateActivity opens only when the manifest and its launcher entry are present and the
	 * remote version code is above 82: 83 opens it, 82 does nothing.
	 */
	private static void openUpdate(final Activity activity, final WebLauncherActivity web, final String fallback) {
		if (web != null) web.showStatus(fallback, "error");
		else Toast.makeText(activity, fallback, Toast.LENGTH_LONG).show();
		ManifestManager.getInstance().fetchManifest(activity, new ManifestManager.ManifestCallback() {
			@Override public void onSuccess(LauncherManifest manifest) { open(manifest); }
			@Override public void onError(Exception error, LauncherManifest fallbackManifest) { open(fallbackManifest); }
			private void open(LauncherManifest manifest) {
				if (activity.isFinishing() || activity.isDestroyed() || manifest == null || manifest.getLauncher() == null || manifest.getLauncher().getVersionCode() <= BuildConfig.VERSION_CODE) return;
				Intent intent = new Intent(activity, ForceUpdateActivity.class);
				intent.putExtra("extra_apk_url", manifest.getLauncher().getApkUrl());
				intent.putExtra("extra_remote_version_name", manifest.getLauncher().getVersionName());
				intent.putExtra("extra_remote_version_code", manifest.getLauncher().getVersionCode());
				activity.startActivity(intent);
			}
		});
	}
	/**
	 * Stores the type and returns it boxed as an Integer.
	 */
	public static Integer setInstallType(int type) {
		typeInstall = type;
		return typeInstall;
	}

	/**
	 * Appends to logs.txt in the app's external files directory. A new file's first entry has no
	 * leading newline, while later entries start with one, so each entry sits on its own line. A
	 * type other than 'e', 'i' or 'w' writes only the timestamp and message, with no prefix or
	 * newline. Logcat output under tag "LOG" happens only in the append branch.
	 */
	public static void writeLog(Activity activity, char type, String msg) {
		File file = new File(activity.getExternalFilesDir(null).getPath() + "/logs.txt");

		try {
			java.util.Date date= new java.util.Date();
			SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.ENGLISH);
			Writer output;

			if (file.exists()) {
				output = new BufferedWriter(new FileWriter(file, true));

				switch (type) {
					case 'e':
						Log.e("LOG", msg);
						output.write("\nERROR: ");
						break;

					case 'i':
						Log.i("LOG", msg);
						output.write("\nINFO: ");
						break;

					case 'w':
						Log.w("LOG", msg);
						output.write("\nWARNING: ");
						break;
				}

				output.write(sdf.format(date) + " - " + msg);
				output.flush();
				output.close();
			}
			else if (file.createNewFile()) {
				output = new BufferedWriter(new FileWriter(file, false));

				switch (type) {
					case 'e':
						output.write("ERROR: ");
						break;

					case 'i':
						output.write("INFO: ");
						break;

					case 'w':
						output.write("WARNING: ");
						break;
				}

				output.write(sdf.format(date) + " - " + msg);
				output.flush();
				output.close();
			}
		} catch(IOException e) {
			Log.e("LOG", e.toString());
		}
	}

	/**
	 * Same file and entry format as the Activity overload, but this one never writes to Logcat.
	 */
	public static void writeLog(Context context, char type, String msg) {
		File file = new File(context.getExternalFilesDir(null).getPath() + "/logs.txt");

		try {
			java.util.Date date= new java.util.Date();
			SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.ENGLISH);
			Writer output;

			if (file.exists()) {
				output = new BufferedWriter(new FileWriter(file, true));

				switch (type) {
					case 'e':
						output.write("\nERROR: ");
						break;

					case 'i':
						output.write("\nINFO: ");
						break;

					case 'w':
						output.write("\nWARNING: ");
						break;
				}

				output.write(sdf.format(date) + " - " + msg);
				output.flush();
				output.close();
			}
			else if (file.createNewFile()) {
				output = new BufferedWriter(new FileWriter(file, false));

				switch (type) {
					case 'e':
						output.write("ERROR: ");
						break;

					case 'i':
						output.write("INFO: ");
						break;

					case 'w':
						output.write("WARNING: ");
						break;
				}

				output.write(sdf.format(date) + " - " + msg);
				output.flush();
				output.close();
			}
		} catch(IOException e) {
			Log.e("LOG", e.toString());
		}
	}
	/**
	 * "\\A" matches only the start of input, so next() returns the whole stream as one token. Each
	 * comma then gets a newline after it, so "a,b" becomes "a,\nb". An empty stream gives "".
	 */
	public static String convertStreamToString(java.io.InputStream is) {
		java.util.Scanner s = new java.util.Scanner(is).useDelimiter("\\A");
		return s.hasNext() ? s.next().replace(",", ",\n") : "";
	}
	/**
	 * Divides by 1024 step by step and picks the largest unit whose value is strictly above 1. So
	 * 1536 gives kb 1.5 and "1.50 KB", while exactly 1024 gives kb 1.0, which is not above 1, and
	 * yields "1024.00 B". Locale.US keeps a dot as the decimal separator.
	 */
	public static String formatFileSize(long v) {
		double d = v;
		
		double kb = d / 1024;
		double mb = kb / 1024;
		double gb = mb / 1024;
		double tb = gb / 1024;
		
		DecimalFormat dec = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
		
		if (tb > 1) {
			return dec.format(tb).concat(" TB");
		} else if (gb > 1) {
			return dec.format(gb).concat(" GB");
		} else if (mb > 1) {
			return dec.format(mb).concat(" MB");
		} else if (kb > 1) {
			return dec.format(kb).concat(" KB");
		} else {
			return dec.format(d).concat(" B");
        }
	}
	public static void showMessage(String msg, Context context) {
		Toasty.info(context, msg, Toast.LENGTH_LONG).show();
	}
	/**
	 * Also returns true while a network is still connecting, and false when there is no active
	 * network.
	 */
	public static boolean isInternetConnected(Context context) {
		ConnectivityManager cm =
			(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
	}
    public static boolean getDownloading() {
		return downloading;
	}
	public static boolean setDownloading(boolean param) {
		return downloading = param;
	}
	public static Integer getInstallType() {
		return typeInstall;
	}

	/**
	 * From Android 11 this requires all-files access; earlier versions check only the read
	 * permission.
	 */
	public static boolean hasStoragePermission(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			return android.os.Environment.isExternalStorageManager();
		}
		return ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * A directory counts as a game root when anim, data and models all exist under it; a missing
	 * trailing slash is added first, and null or empty input returns false.
	 */
	public static boolean checkGameInPath(String str) {
		if (str == null || str.isEmpty()) return false;
		if (!str.endsWith("/")) str += "/";

		File ad = new File(str + "anim");
		File dd = new File(str + "data");
		File md = new File(str + "models");

		return (ad.exists() && dd.exists() && md.exists());
	}

	public static boolean isGameInstalled() {
		// The configured path wins before any of the known fallback locations
		if (checkGameInPath(Config.GAME_PATH)) {
			prepareSampDir(Config.GAME_PATH);
			return true;
		}

		String path = "";
		// If the storage lookup throws, path stays empty, and the entries guarded by isEmpty
		// become "" and are skipped by the loop.
		try { path = android.os.Environment.getExternalStorageDirectory().getAbsolutePath(); } catch(Exception e) {}

		String[] paths = {
			"/storage/emulated/0/GTAHoiUc/files/",
			"/storage/emulated/0/GTAHoiUc/",
			"/storage/emulated/0/GTA/files/",
			"/storage/emulated/0/GTA/",
			path.isEmpty() ? "" : path + "/GTA/files/",
			path.isEmpty() ? "" : path + "/GTA/",
			"/sdcard/GTA/files/",
			"/sdcard/GTA/",
			path.isEmpty() ? "" : path + "/Android/data/com.gtahoiuc.mobile/files/",
			path + "/Android/data/com.gtahoiuc.mobile/files/"
		};

		// Candidates are tried in array order; the first hit becomes Config's game path and gets
		// its SAMP directory prepared.
		for (int i = 0; i < paths.length; i++) {
			String candidatePath = paths[i];
			if (!candidatePath.isEmpty()) {
				if (checkGameInPath(candidatePath)) {
					Config.setGamePath(candidatePath);
					prepareSampDir(candidatePath);
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Creates the SAMP directory if needed, and writes the default settings only when settings.ini
	 * is missing or zero-length, so an existing file is left as is. The nickname falls back to
	 * "Player" if the preference lookup throws, and write failures are ignored.
	 */
	public static void prepareSampDir(String path) {
		if (!path.endsWith("/")) path += "/";

		File sampDir = new File(path + "SAMP");
		if (!sampDir.exists()) {
			sampDir.mkdirs();
		}

		File siniFile = new File(sampDir, "settings.ini");

		if (!siniFile.exists() || siniFile.length() == 0) {
			String nickname = "Player";
			try {
				nickname = Preferences.getString(App.getInstance(), "NICKNAME", "Player");
			} catch (Exception e) {
			}
			try {
				String defaultSettings = "[client]\n" +
					"name=" + nickname + "\n" +
					"server=0\n" +
					"host=203.0.113.20\n" +
					"port=7777\n" +
					"version=0.3.7\n" +
					"password=\n" +
					"autoaim=0\n" +
					"\n" +
					"[gui]\n" +
					"Font=arial.ttf\n" +
					"FontSize=30.000000\n" +
					"FontOutline=2\n" +
					"ChatPosX=325.000000\n" +
					"ChatPosY=25.000000\n" +
					"ChatSizeX=1150.000000\n" +
					"ChatSizeY=220.000000\n" +
					"ChatMaxMessages=8\n" +
					"SpawnScreenPosX=660.000000\n" +
					"SpawnScreenPosY=950.000000\n" +
					"SpawnScreenSizeX=600.000000\n" +
					"SpawnScreenSizeY=100.000000\n" +
					"HealthBarWidth=100.000000\n" +
					"HealthBarHeight=10.000000\n" +
					"ScoreBoardSizeX=846.000000\n" +
					"ScoreBoardSizeY=614.000000\n" +
					"Dialog=1\n" +
					"fpsinfo=0\n" +
					"FPSLimit=60\n" +
					"firstperson=1\n";

				FileWriter fw = new FileWriter(siniFile);
				fw.write(defaultSettings);
				fw.flush();
				fw.close();
			} catch (Exception e) {
			}
		}
	}
	/**
	 * Builds a readable report of the storage permission and of four fixed directories. list()
	 * returns null for an existing path that cannot be listed, and that case is reported
	 * separately.
	 */
	public static String getDiagnosisInfo(Context context) {
		StringBuilder sb = new StringBuilder();
		sb.append("Quyền bộ nhớ: ").append(hasStoragePermission(context) ? "Đã cấp (OK)" : "Bị từ chối!").append("\n\n");
		sb.append("Kiểm tra thư mục:\n");
		
		String[] pathsToTest = {
			"/storage/emulated/0/GTAHoiUc/",
			"/storage/emulated/0/GTAHoiUc/files/",
			"/storage/emulated/0/GTA/",
			"/storage/emulated/0/GTA/files/"
		};
		
		for (String p : pathsToTest) {
			File f = new File(p);
			sb.append("• ").append(p).append(" -> ");
			if (!f.exists()) {
				sb.append("Không có\n");
			} else {
				sb.append("Có thư mục. Nội dung: ");
				String[] list = f.list();
				if (list == null) {
					sb.append("Không đọc được!\n");
				} else {
					sb.append(java.util.Arrays.toString(list)).append("\n");
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Renders the full stack trace and overwrites APP_PATH/log.txt, so only the latest exception
	 * is kept.
	 */
	public static void writeLog(Exception e) {
		Writer writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		e.printStackTrace(printWriter);
		String s = writer.toString();

		writeFile(Config.APP_PATH + "/log.txt", s);
	}

	/**
	 * Creates the file if needed, then truncates it and writes text. Errors are printed to
	 * standard error only, and the finally block closes the writer even when a write fails.
	 */
	public static void writeFile(final String path, final String text) {
		File file = new File(path);

		try {
			if (!file.exists()) file.createNewFile();
		}
		catch (IOException icx) { icx.printStackTrace(); }

		FileWriter fw = null;

		try {
			fw = new FileWriter(new File(path), false);
			fw.write(text);
			fw.flush();
			fw.close();
		}
		catch (IOException icx) {
			icx.printStackTrace();
		}
		finally {
			if (fw != null) {
				try { fw.close(); } catch (IOException e) { e.printStackTrace(); }
			}
		}
	}
}
