package com.synolor.main;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Collections;

import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.cldc.file.FileSystem;

import emu.Emu;

public class MIDAppTest {
    @BeforeClass
    public static void setUp() throws Exception {
        Emu.init();
        File root = new File("target/mail-fs");
        new File(root, "phone").mkdirs();
        new FileSystem().registerImplementation(Collections.singletonMap("fsRoot", root.getAbsolutePath()));
    }

    @Test
    public void startWithNoAccountsShowsTheHomeScreenInItsContentScreen() throws Exception {
        MIDApp m = Emu.start(MIDApp.class);
        Displayable d = Emu.current(m);
        System.out.println("CURRENT " + d + " " + Emu.commands(m));
        assertTrue(d instanceof unnamed.ContentScreen);
    }
}
