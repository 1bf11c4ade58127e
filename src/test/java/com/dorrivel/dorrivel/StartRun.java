package com.dorrivel.dorrivel;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

// The start, as a phone runs it: the README's start command. Each screen is printed and saved in target/screens.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRun {

	@Test
	public void start() throws Exception {
		DorrivelHost host = new DorrivelHost();
		host.showScreens(new File("target/screens"));
		host.launch();
		host.run(Long.getLong("dorrivel.run.ms", 8000));
	}
}
