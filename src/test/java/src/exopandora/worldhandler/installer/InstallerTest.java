/*
 * Runs the installer window in real Swing and checks what each button does. Every test points
 * user.home at a fresh temporary folder, calls Window.main, finds the visible frame titled
 * Util.TITLE, and clicks buttons by their label on the event thread. A 50 ms timer closes every
 * dialog that shows up: it records the message text, or answers a file chooser from choice. A
 * security manager turns Runtime.exit into a recorded status and an Exit error, and click swallows
 * that error. The shared static state is reset before each test, and frames are disposed after it.
 */
package src.exopandora.worldhandler.installer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Permission;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.Timer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InstallerTest
{
	/**
	 * Gives each test its own folders under a temporary root, which is deleted after the test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	
	// Text of each dialog the helper closed, the folder it picks in a file chooser (null cancels) and the last exit status
	private static final List<String> shown = new CopyOnWriteArrayList<String>();
	private static volatile File choice;
	private static volatile Integer exitStatus;
	/**
	 * A Swing Timer fires on the event thread. A modal dialog keeps pumping events while it blocks
	 * there, so the timer can still close dialogs that a click opened inside invokeAndWait.
	 */
	private static final Timer closer = new Timer(50, e -> closeDialogs());
	
	/**
	 * An Error rather than an exception, thrown to unwind the exiting call without stopping the
	 * JVM. Click recognises it as the cause of the wrapped failure.
	 */
	private static class Exit extends Error
	{
	}
	
	@BeforeClass
	public static void catchDialogsAndExit()
	{
		closer.start();
		// The empty checkPermission grants everything else, including setting the manager back to
		// null in release.
		System.setSecurityManager(new SecurityManager()
		{
			public void checkPermission(Permission permission)
			{
			}
			
			// Only Runtime.exit is stopped: JFrame.setDefaultCloseOperation asks too
			public void checkExit(int status)
			{
				// Stack frame 0 is checkExit itself and frame 1 is its caller. Only a direct call
				// from Runtime.exit matches.
				if(new Throwable().getStackTrace()[1].getClassName().equals(Runtime.class.getName()))
				{
					exitStatus = status;
					throw new Exit();
				}
			}
		});
	}
	
	@AfterClass
	public static void release()
	{
		closer.stop();
		// Restores normal exit handling for whatever runs after this class.
		System.setSecurityManager(null);
	}
	
	@Before
	public void reset()
	{
		shown.clear();
		// A null status means nothing tried to exit during the test.
		exitStatus = null;
	}
	
	@After
	public void closeWindows()
	{
		// Disposed frames are no longer visible, so open in the next test only matches that test's
		// new window.
		for(Frame frame : Frame.getFrames())
		{
			frame.dispose();
		}
	}
	
	@Test
	public void startOpensWindowOnMinecraftFolder() throws Exception
	{
		File home = folder.newFolder();
		assertEquals(new File(home, ".minecraft").getAbsolutePath(), ((JTextField) find(open(home), c -> c instanceof JTextField)).getText());
	}
	
	@Test
	public void changeFolderTakesChosenFolderAndCancelKeepsIt() throws Exception
	{
		JFrame frame = open(folder.newFolder());
		JTextField field = (JTextField) find(frame, c -> c instanceof JTextField);
		File chosen = folder.newFolder("chosen");
		
		choice = chosen;
		click(frame, "Change Installation Folder");
		assertEquals(chosen, Window.getDirectory());
		assertEquals(chosen.getPath(), field.getText());
		
		// A null choice makes the closer cancel the chooser, so the previous folder must remain.
		choice = null;
		click(frame, "Change Installation Folder");
		assertEquals(chosen, Window.getDirectory());
		assertEquals(chosen.getPath(), field.getText());
	}
	
	@Test
	public void viewChangelogShowsChangelog() throws Exception
	{
		click(open(folder.newFolder()), "View Changelog");
		assertEquals(Arrays.asList(Util.CHANGELOG), shown);
	}
	
	@Test
	public void exitEndsWithStatusZero() throws Exception
	{
		click(open(folder.newFolder()), "Exit");
		assertEquals(Integer.valueOf(0), exitStatus);
	}
	
	@Test
	public void installWithoutForgeWarnsAndWritesNothing() throws Exception
	{
		File home = folder.newFolder();
		new File(home, ".minecraft/versions/1.11.2").mkdirs();
		click(open(home), "Install");
		
		assertEquals(1, shown.size());
		assertTrue(shown.get(0).startsWith("Please install Mineceaft Forge"));
		assertFalse(new File(home, ".minecraft/mods").exists());
		assertEquals(null, exitStatus);
	}
	
	@Test
	public void installReplacesOlderVersionAndCopiesBundledJar() throws Exception
	{
		// The folder is typed into the path field, not chosen
		File home = folder.newFolder();
		File typed = new File(home, "typed");
		File mods = new File(typed, "mods");
		// A version folder whose name contains forge, unlike the plain 1.11.2 folder in the test
		// above.
		new File(typed, "versions/1.11.2-forge1.11.2-13.20.1.2386").mkdirs();
		mods.mkdirs();
		new File(mods, "WorldHandler-1.11.2-4.4.jar").createNewFile();
		new File(mods, "OtherMod-1.0.jar").createNewFile();
		JFrame frame = open(home);
		JTextField field = (JTextField) find(frame, c -> c instanceof JTextField);
		// Swing components are only changed on the event thread.
		EventQueue.invokeAndWait(() -> field.setText(typed.getPath()));
		click(frame, "Install");
		
		// The older WorldHandler jar is gone, the unrelated mod stays, and the new jar sits beside
		// it.
		assertEquals(Arrays.asList("OtherMod-1.0.jar", "WorldHandler-1.11.2-4.5.jar"), sorted(mods.list()));
		assertArrayEquals(Files.readAllBytes(Paths.get(ActionHandler.class.getResource("/WorldHandler-1.11.2-4.5.jar").toURI())), Files.readAllBytes(new File(mods, "WorldHandler-1.11.2-4.5.jar").toPath()));
		assertEquals(2, shown.size());
		assertTrue(shown.get(0).startsWith("Another version of the World Handler has already been installed."));
		assertEquals("World Handler 1.11.2-4.5 has been installed successfully", shown.get(1));
		assertEquals(Integer.valueOf(0), exitStatus);
	}
	
	@Test
	public void installErrorNamesCause() throws Exception
	{
		File home = folder.newFolder();
		new File(home, ".minecraft/versions/1.11.2-Forge").mkdirs();
		// Creates mods as a plain file, so copying into it fails and the error dialog shows up.
		new File(home, ".minecraft/mods").createNewFile();
		click(open(home), "Install");
		
		assertTrue(shown.get(0), shown.get(0).startsWith("Error:\njava.io.FileNotFoundException: "));
		assertEquals(Integer.valueOf(0), exitStatus);
	}
	
	private static JFrame open(File home) throws Exception
	{
		System.setProperty("user.home", home.getPath());
		Window.main(new String[0]);
		// Waits until any work that main queued on the event thread has run before the frames are
		// searched.
		EventQueue.invokeAndWait(() -> {});
		
		for(Frame frame : Frame.getFrames())
		{
			if(frame.isVisible() && Util.TITLE.equals(frame.getTitle()))
			{
				return (JFrame) frame;
			}
		}
		
		throw new AssertionError("No window titled " + Util.TITLE);
	}
	
	private static void click(JFrame frame, String text) throws Exception
	{
		JButton button = (JButton) find(frame, c -> c instanceof JButton && ((JButton) c).getText().equals(text));
		
		try
		{
			EventQueue.invokeAndWait(button::doClick);
		}
		catch(InvocationTargetException e)
		{
			// invokeAndWait wraps anything thrown by doClick. Only the simulated exit is expected;
			// everything else fails the test.
			if(!(e.getCause() instanceof Exit))
			{
				throw e;
			}
		}
	}
	
	private static void closeDialogs()
	{
		for(java.awt.Window window : java.awt.Window.getWindows())
		{
			// getWindows can still return windows that are hidden or disposed, and those must not
			// be counted again.
			if(!(window instanceof JDialog) || !window.isShowing())
			{
				continue;
			}
			
			JFileChooser chooser = (JFileChooser) find((JDialog) window, c -> c instanceof JFileChooser);
			
			if(chooser == null)
			{
				Object message = ((JOptionPane) find((JDialog) window, c -> c instanceof JOptionPane)).getMessage();
				// When the message is a component, the first JTextArea inside it holds the text;
				// otherwise the message's string form is recorded.
				shown.add(message instanceof Container ? ((JTextArea) find((Container) message, c -> c instanceof JTextArea)).getText() : message.toString());
				window.dispose();
			}
			else if(choice == null)
			{
				chooser.cancelSelection();
			}
			else
			{
				chooser.setSelectedFile(choice);
				chooser.approveSelection();
			}
		}
	}
	
	private static Component find(Container container, Predicate<Component> test)
	{
		for(Component component : container.getComponents())
		{
			// Depth-first search in component order that returns the first match, or null when
			// nothing matches.
			Component found = test.test(component) ? component : component instanceof Container ? find((Container) component, test) : null;
			
			if(found != null)
			{
				return found;
			}
		}
		
		return null;
	}
	
	private static List<String> sorted(String[] names)
	{
		// File.list gives no order, so the names are sorted in place for a stable comparison.
		Arrays.sort(names);
		return Arrays.asList(names);
	}
}
