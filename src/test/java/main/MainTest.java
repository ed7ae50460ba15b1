/*
 * Tests that run Main.main against a local HTTP server and check the files and titled window it
 * leaves behind. Before each test, leftover files and the .work folder are deleted, a loopback
 * server is started that answers fixed bodies by path, its address is put in the "ezp.server"
 * system property, and ezpatch.jar is written as "old jar". Each test may preset a local version
 * or remove a served path, then calls Main.main and reads window titles through closeAlert.
 */
package main;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import javafx.application.Platform;
import javafx.stage.Stage;
import javafx.stage.Window;

class MainTest {
	Map<String, String> served = new HashMap<>();
	HttpServer server;
	
	@BeforeEach
	void start() throws Exception {
		// Without this the JavaFX runtime would exit once closeAlert hides the last window, and
		// later tests could not open windows.
		Platform.setImplicitExit(false);
		for(String name : new String[] {"ezpatch.jar", "ezpatch_new.jar", "updater.log", ".work"}) {
			if(Files.exists(Paths.get(name))) {
				try(Stream<Path> s = Files.walk(Paths.get(name))) {
					// Reverse order deletes children before their parent directory, which must be
					// empty to be removed; this also clears the ezpatch.jar directory left by
					// replaceFails.
					s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
				}
			}
		}
		served.put("/raw/main/ezpatch.jar", "new jar");
		served.put("/raw/main/lib/ezp/update.log", "log");
		served.put("/raw/main/lib/ezp/version", "2");
		// Port 0 lets the system pick a free port, which is read back to build the server address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String body = served.get(ex.getRequestURI().getPath());
			if(body == null) {
				// A length of -1 sends the 404 with no body.
				ex.sendResponseHeaders(404, -1);
			}else {
				// body.length() counts chars, which equals the byte count only because every
				// served body is ASCII.
				ex.sendResponseHeaders(200, body.length());
				ex.getResponseBody().write(body.getBytes());
			}
			ex.close();
		});
		server.start();
		System.setProperty("ezp.server", "http://127.0.0.1:" + server.getAddress().getPort());
		Files.writeString(Paths.get("ezpatch.jar"), "old jar");
	}
	
	@AfterEach
	void stop() {
		server.stop(0);
	}
	
	static String closeAlert() throws Exception {
		// 200 polls with a 50 ms sleep give the window about ten seconds to appear.
		for(int i = 0; i < 200; i++) {
			FutureTask<String> task = new FutureTask<>(() -> {
				Stage stage = (Stage) Window.getWindows().stream()
						.filter(w -> w instanceof Stage s && String.valueOf(s.getTitle()).startsWith("AutoUpdater")).findFirst().orElse(null);
				if(stage == null) return null;
				stage.hide();
				return stage.getTitle();
			});
			// Windows must be queried on the JavaFX thread; task.get blocks until that thread has
			// run the check.
			Platform.runLater(task);
			String title = task.get();
			if(title != null) return title;
			Thread.sleep(50);
		}
		// fail always throws, so the return only satisfies the compiler.
		return fail("no alert");
	}
	
	static void localVersion(String version) throws Exception {
		Files.createDirectories(Paths.get(".work/ezp"));
		Files.writeString(Paths.get(".work/ezp/version"), version);
	}
	
	static String read(String path) throws Exception {
		return Files.readString(Paths.get(path));
	}
	
	@Test
	void firstInstall() throws Exception {
		Main.main(new String[0]);
		assertEquals("AutoUpdater - アップデート完了", closeAlert());
		assertEquals("new jar", read("ezpatch.jar"));
		assertEquals("log", read(".work/ezp/update.log"));
		assertEquals("2", read(".work/ezp/version"));
	}
	
	@Test
	void upToDate() throws Exception {
		localVersion("2");
		Main.main(new String[0]);
		assertEquals("AutoUpdater - 更新は不要です", closeAlert());
		assertEquals("old jar", read("ezpatch.jar"));
	}
	
	@Test
	void outdated() throws Exception {
		localVersion("1");
		Main.main(new String[0]);
		assertEquals("AutoUpdater - アップデート完了", closeAlert());
		assertEquals("new jar", read("ezpatch.jar"));
		assertEquals("2", read(".work/ezp/version"));
	}
	
	@Test
	void downloadFails() throws Exception {
		served.remove("/raw/main/lib/ezp/update.log");
		Main.main(new String[0]);
		assertEquals("AutoUpdater - ダウンロードに失敗しました", closeAlert());
		// A second window follows the first, so closeAlert is called again.
		assertEquals("AutoUpdater - 例外のスタックトレース", closeAlert());
		String log = read("updater.log");
		assertTrue(log.startsWith("java.io.FileNotFoundException"), log);
		assertTrue(log.contains("\n            at main.Main.download("), log);
		assertFalse(Files.exists(Paths.get(".work/ezp/version")));
	}
	
	@Test
	void versionCheckFails() throws Exception {
		localVersion("1");
		served.remove("/raw/main/lib/ezp/version");
		Main.main(new String[0]);
		assertEquals("AutoUpdater - バージョン確認エラー", closeAlert());
		assertFalse(Files.exists(Paths.get("ezpatch_new.jar")));
		assertEquals("old jar", read("ezpatch.jar"));
	}
	
	@Test
	void replaceFails() throws Exception {
		Files.delete(Paths.get("ezpatch.jar"));
		// A directory named ezpatch.jar makes the replace step fail, so the download stays in
		// ezpatch_new.jar.
		Files.createDirectories(Paths.get("ezpatch.jar/inside"));
		Main.main(new String[0]);
		assertEquals("AutoUpdater - エラー", closeAlert());
		assertEquals("new jar", read("ezpatch_new.jar"));
	}
}
