package com.obbevik.taylorswift;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command: opens the screen named by -Dscreen from its launcher entry, runs the
 * steps in -Dsteps (comma-separated), printing what the screen shows after each, and writes a
 * picture of the window. Steps: tap:N, play, pause, prev, next, shuffle, repeat (the
 * controls), menu:stop|share|refresh|goto (options menu), seek:MS, wait:MS,
 * context:N:Entry title, ok (the open dialog's button), back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {
	@Test
	public void start() throws Exception {
		String name = System.getProperty("screen", "Audio625762");
		Host host = new Host();
		host.launch(name, null);
		System.out.println("== " + name + " opened\n" + host.describe());
		for (String step : System.getProperty("steps", "").split(",")) {
			if (step.isEmpty()) continue;
			String[] part = step.trim().split(":", 3);
			switch (part[0]) {
				case "tap": host.tap(Integer.parseInt(part[1])); break;
				case "play": host.click(R.id.play); break;
				case "pause": host.click(R.id.pause); break;
				case "prev": host.click(R.id.prev); break;
				case "next": host.click(R.id.next); break;
				case "shuffle": host.click(R.id.indicator_shuffle); break;
				case "repeat": host.click(R.id.indicator_repeat); break;
				case "menu": host.menu(host.app.getResources().getIdentifier(
						part[1].equals("goto") ? "goto_current_track" : part[1], "id", host.app.getPackageName())); break;
				case "seek": host.seek(Integer.parseInt(part[1])); break;
				case "wait": host.advance(Long.parseLong(part[1])); break;
				case "context":
					if (!host.contextItem(Integer.parseInt(part[1]), part[2])) System.out.println("(no entry " + part[2] + ")");
					break;
				case "ok": host.dialog().findViewById(android.R.id.button1).performClick(); host.settle(); break;
				case "back": host.screen.onBackPressed(); host.settle(); break;
				default: throw new IllegalArgumentException("Unknown step " + step);
			}
			System.out.println("== after " + step + "\n" + host.describe());
		}
		File picture = host.picture(new File("target/screens/" + name + ".png"));
		System.out.println("picture: " + picture.getAbsolutePath());
	}
}
