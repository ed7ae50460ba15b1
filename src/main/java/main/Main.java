/*
 * Checks for and installs updates of ezpatch.jar from a remote server, showing JavaFX dialogs as
 * it goes. If .work/ezp/version is missing it downloads unconditionally. Otherwise it fetches the
 * remote version file into version_remote and updates only when the two files differ. Downloads
 * run on the main thread, while dialogs are queued with Platform.runLater onto the JavaFX thread.
 * The static alert field carries the progress dialog from the task that opens it to the later
 * tasks that close it.
 */
package main;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;

public class Main {
	/**
	 * Assigned inside a runLater task and closed by later tasks; runLater runs tasks in submission
	 * order, so the close always follows the creation.
	 */
	public static Alert alert;
	
	public static void main(String[] args) {
		// Creating a JFXPanel starts the JavaFX toolkit, which Platform.runLater and Alert need
		// before they can be used.
		new JFXPanel();
		
		Path path = Paths.get(".work/ezp/version");
		
		// A missing version file means no install is recorded, or a previous move failed and
		// deleted it, so there is nothing to compare against.
		if(Files.notExists(path)) {
			try {
				Platform.runLater(() -> {
					alert = new Alert(AlertType.INFORMATION, "ソフトを更新しています\n終了後に自動で通知されます");
					alert.setHeaderText("AutoUpdater - ソフトを更新しています");
					alert.setTitle("更新しています");
					alert.show();
				});
				
				download("https://ezpatch-updates.example/raw/main/ezpatch.jar", Paths.get("ezpatch_new.jar"));
				download("https://ezpatch-updates.example/raw/main/lib/ezp/update.log", Paths.get(".work/ezp/update.log"));
				// The version file is fetched last, so a failure on the jar or log download leaves
				// it absent and the next run retries the full update.
				download("https://ezpatch-updates.example/raw/main/lib/ezp/version", path);
			}catch(IOException e) {
				Platform.runLater(() -> {
					alert.close();
					alert(AlertType.ERROR, "AutoUpdater - ダウンロードに失敗しました", "ダウンロードエラー", "インターネット接続やファイルアクセスの権限を確認してください");

					alertStacktrace(e);
				});
				return;
			}
			
			try {
				// The new jar is staged under another name and then moved over the old one;
				// REPLACE_EXISTING lets the move overwrite it.
				Files.move(Paths.get("ezpatch_new.jar"), Paths.get("ezpatch.jar"), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e1) {
				// Removing the version file forces the next run to download again instead of
				// treating the version as current.
				path.toFile().delete();
				
				Platform.runLater(() -> {
					alert.close();
					alert(AlertType.WARNING, "AutoUpdater - エラー", "コピー失敗", "ファイルのコピーに失敗しました\n手動でezpatch_new.jarをezpatch.jarに置き換えてください");
				});
				return;
			}
			
			Platform.runLater(() -> {
				alert.close();
				alert(AlertType.INFORMATION, "AutoUpdater - アップデート完了", "成功", "ezpatch.jarは最新のバージョンに更新されました。");
			});
			
			return;
		}
		
		boolean match = false;
		
		try {
			download("https://ezpatch-updates.example/raw/main/lib/ezp/version", Paths.get(".work/ezp/version_remote"));
			
			byte[] local = Files.readAllBytes(Paths.get(".work/ezp/version"));
			
			byte[] remote = Files.readAllBytes(Paths.get(".work/ezp/version_remote"));
			
			// A byte-for-byte comparison, so any difference, even a trailing newline, counts as a
			// new version.
			match = Arrays.equals(local, remote);
		}catch(IOException e) {
			Platform.runLater(() -> 
			alert(AlertType.WARNING, "AutoUpdater - バージョン確認エラー", "確認失敗", "バージョン確認に失敗しました。\n手動でアップデートの有無を確認してください。"));
			return;
		}
		
		if(match) {
			Platform.runLater(() -> alert(AlertType.INFORMATION, "AutoUpdater - 更新は不要です", "更新は不要です", "ソフトウェアは既に最新のバージョンです"));
			return;
		}
		
		try {
			Platform.runLater(() -> {
				alert = new Alert(AlertType.INFORMATION, "ソフトを更新しています\n終了後に自動で通知されます");
				alert.setHeaderText("AutoUpdater - ソフトを更新しています");
				alert.setTitle("更新しています");
				alert.show();
			});
			
			download("https://ezpatch-updates.example/raw/main/ezpatch.jar", Paths.get("ezpatch_new.jar"));
			download("https://ezpatch-updates.example/raw/main/lib/ezp/update.log", Paths.get(".work/ezp/update.log"));
			download("https://ezpatch-updates.example/raw/main/lib/ezp/version", path);
		}catch(IOException e) {
			Platform.runLater(() -> {
				alert.close();
				alert(AlertType.ERROR, "AutoUpdater - ダウンロードに失敗しました", "ダウンロードエラー", "インターネット接続やファイルアクセスの権限を確認してください");

				alertStacktrace(e);
			});
			return;
		}
		
		try {
			Files.move(Paths.get("ezpatch_new.jar"), Paths.get("ezpatch.jar"), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e1) {
			path.toFile().delete();
			
			Platform.runLater(() -> {
				alert.close();
				alert(AlertType.WARNING, "AutoUpdater - エラー", "コピー失敗", "ファイルのコピーに失敗しました\n手動でezpatch_new.jarをezpatch.jarに置き換えてください");
			});
			return;
		}
		
		Platform.runLater(() -> {
			alert.close();
			alert(AlertType.INFORMATION, "AutoUpdater - アップデート完了", "成功", "ezpatch.jarは最新のバージョンに更新されました。");
		});
	}
	
	static void download(String link, Path out) throws IOException {
		
		try {
			if(out.getParent() != null) {
				Files.createDirectories(out.getParent());
			}
			
			link = link.replace("https://ezpatch-updates.example", System.getProperty("ezp.server", "https://ezpatch-updates.example"));
			
			URL url = new URL(link);
			
			try(InputStream in = url.openStream()) {
				Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
			}
		}catch(MalformedURLException e) {
			// Wrapped as an unchecked exception, so the IOException handlers in main do not catch
			// it.
			throw new IllegalArgumentException(e);
		}
	}
	
	/**
	 * showAndWait blocks until the dialog is dismissed, so this must run on the JavaFX thread, as
	 * every caller here does through runLater.
	 */
	public static ButtonType alert(AlertType type, String title, String header, String content, ButtonType... buttons) {
		Alert alert = new Alert(type, content, buttons);
		alert.setTitle(title);
		alert.setHeaderText(header);
		alert.showAndWait();
		
		return alert.getResult();
	}
	
	public static void alertStacktrace(Throwable e) {
		try {
			// TRUNCATE_EXISTING leaves only the latest trace in updater.log.
			Files.write(Paths.get("updater.log"), Arrays.asList(getStackTrace(e)), StandardOpenOption.WRITE, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
		}catch(IOException e1) {
			alert(AlertType.ERROR, "AutoUpdater - 例外のスタックトレース", "エラーが発生しました", "エラーログの作成に失敗しました");
			
			return;
		}
		
		alert(AlertType.ERROR, "AutoUpdater - 例外のスタックトレース", "エラーが発生しました", "updater.log の内容を開発者に送信してください");
	}
	
	/**
	 * Gives the exception's toString followed by one "at" line per frame, without causes or
	 * suppressed exceptions.
	 */
	public static String getStackTrace(Throwable e) {
		StringBuilder sb = new StringBuilder();
		
		sb.append(e.toString());
		
		for(StackTraceElement ste : e.getStackTrace()) {
			sb.append("\n            at ").append(ste.toString());
		}
		
		return sb.toString();
	}
}
