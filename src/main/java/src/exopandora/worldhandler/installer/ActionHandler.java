/*
 * Carries out the installer's actions: picking the target folder, showing the changelog, exiting
 * and installing. install checks the chosen folder's versions subfolder with getIsFileInFolder,
 * deletes older matching files from its mods subfolder, then calls extract, which copies the
 * bundled jar out of the classpath with export. Window's static directory is the shared state:
 * changeFolder updates it along with the path field, while install takes its folder from the
 * caller. Every run that reaches extract ends the process, whether the copy worked or failed.
 */
package src.exopandora.worldhandler.installer;

import java.awt.Dimension;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.apache.commons.lang3.StringUtils;

public class ActionHandler
{
	public static void changeFolder(JTextField textfield_path, File directory)
	{
		System.out.println("Changing directory...");
		
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fileChooser.setCurrentDirectory(directory);
		fileChooser.showOpenDialog(null);
		File file = fileChooser.getSelectedFile();
		
		// Dialog was cancelled
		if(file == null)
		{
			return;
		}
		
		// Only a different folder replaces the shared directory and the field text. Picking the
		// same folder leaves both as they are, but it is still logged below.
		if(!file.equals(Window.getDirectory()))
		{
			Window.setDirectory(file);
			textfield_path.setText(file.getPath());
		}
		
		System.out.println("Minecraft directory: \"" + file.getPath() + "\"");
	}
	
	public static void showChangelog()
	{
		JTextArea textArea = new JTextArea(Util.CHANGELOG);
		JScrollPane scrollPane = new JScrollPane(textArea);
		
		textArea.setWrapStyleWord(true);
		textArea.setEditable(false);
		// The viewport has a fixed 454x245 size, so a longer changelog scrolls instead of growing
		// the dialog.
		scrollPane.setPreferredSize(new Dimension(454, 245));
		
		JOptionPane.showMessageDialog(null, scrollPane, Util.TITLE + " Changelog", JOptionPane.INFORMATION_MESSAGE);
	}
	
	public static void exit()
	{
		System.out.println("Shutting down " + Util.TITLE);
		System.exit(0);
	}
	
	public static void install(File directory)
	{
		System.out.println("Installation...");
		System.out.println("Searching for Minecraft Forge...");
		
		// The mods folder is not created here. export's mkdir creates it if it is missing.
		File modDirectory = new File(directory.getPath() + File.separator + "mods");
		
		// Passes if any entry in versions contains both VERSION_MC and the second part in any
		// case, e.g. a name holding "1.11.2" and that part. A folder named only "1.11.2" fails.
		if(getIsFileInFolder(directory.getPath() + File.separator + "versions" + File.separator, new String[]{Util.VERSION_MC, "Forge"}))
		{
			System.out.println("Minecraft Forge installed");
			System.out.println("Searching for previous version(s)...");
			
			if(getIsFileInFolder(modDirectory.getPath(), new String[]{"World", "Handler"}))
			{
				System.err.println("Previous version(s) installed.");
				JOptionPane.showMessageDialog(null, "Another version of the World Handler has already been installed.\nThe Installer will update the World Handler to the current version", Util.TITLE, JOptionPane.WARNING_MESSAGE);
				System.out.println("Removing previous version(s)...");
				
				// Uses the same case-insensitive two-part test as the search above, so every file
				// that triggered the warning is a delete candidate.
				for(final File file : modDirectory.listFiles())
				{
					if(StringUtils.containsIgnoreCase(file.getName(), "World") && StringUtils.containsIgnoreCase(file.getName(), "Handler"))
					{
						file.delete();
						System.out.println("Removed File \"" + file.getName() + "\"");
					}
				}
				
				extract(modDirectory);
			}
			else
			{
				System.out.println("Previous version(s) not found");
				extract(modDirectory);
			}
		}
		else
		{
			System.err.println("Minecraft Forge not found");
			JOptionPane.showMessageDialog(null, "Please install Mineceaft Forge and try again\nVisit http://www.minecraftforge.net", Util.TITLE, JOptionPane.WARNING_MESSAGE);
		}
	}
	
	/**
	 * Success and failure both end in exit, so the installer never returns to the window after an
	 * extraction attempt.
	 */
	private static void extract(File directory)
	{
		try
		{
			System.out.println("Extracting...");
			export("/WorldHandler-" + Util.VERSION + ".jar", directory.getPath());
			System.out.println("Installation successful");
			JOptionPane.showMessageDialog(null, "World Handler " + Util.VERSION + " has been installed successfully", Util.TITLE, JOptionPane.INFORMATION_MESSAGE);
			exit();
		}
		catch(Exception e)
		{
			System.err.println("Error extracting file");
			showErrorMessage(e);
			exit();
		}
	}
	
	/**
	 * Copies a classpath resource into outputPath in 4096-byte chunks.
	 */
	private static void export(String resourceName, String outputPath) throws Exception
	{
		InputStream stream = null;
		OutputStream resStreamOut = null;
		
		try
		{
			// The leading "/" in resourceName resolves it from the classpath root, not from this
			// class's package.
			stream = ActionHandler.class.getResourceAsStream(resourceName);
			
			if(stream == null)
			{
				throw new Exception("Cannot get resource \"" + resourceName + "\" from Jar file");
			}
			
			byte[] buffer = new byte[4096];
			
			File directory = new File(outputPath);
			// mkdir creates only the last path level, so the mods folder appears only if its
			// parent directory exists.
			directory.mkdir();
			
			// The output file is named after the resource, e.g. "/WorldHandler-1.11.2-4.5.jar"
			// under the mods folder.
			resStreamOut = new FileOutputStream(outputPath + File.separator + resourceName);
			
			int readBytes;
			
			while((readBytes = stream.read(buffer)) > 0)
			{
				resStreamOut.write(buffer, 0, readBytes);
			}
		}
		catch(Exception e)
		{
			showErrorMessage(e);
			// The error dialog is shown here and the exception is rethrown, so extract also sees
			// the failure and exits.
			throw e;
		}
		finally
		{
			// Both streams are closed whether the copy finished or threw.
			if(stream != null)
			{
				stream.close();
			}
			
			if(resStreamOut != null)
			{
				resStreamOut.close();
			}
		}
	}
	
	/**
	 * Returns true at the first entry whose name contains every part, ignoring case and order. An
	 * unreadable or missing folder, or an empty nameParts array, gives false.
	 */
	private static boolean getIsFileInFolder(String path, String[] nameParts)
	{
		File[] files = new File(path).listFiles();
		
		// Folder does not exist or cannot be read
		if(files == null)
		{
			return false;
		}
		
		for(final File file : files)
		{
			// The count restarts for each entry, so parts found in two different names never add
			// up.
			int contains = 0;
			
			for (String part : nameParts)
			{
				if (StringUtils.containsIgnoreCase(file.getName(), part))
				{
					contains++;
				}
				
				// With parts {"World","Handler"} and "WorldHandler-old.jar", contains becomes 1
				// and then 2, which equals the length, so the method returns true.
				if (contains == nameParts.length)
				{
					return true;
				}
			}
		}
		
		return false;
	}
	
	private static void showErrorMessage(Exception e)
	{
		// The exception's toString puts its class name and message in the dialog.
		JOptionPane.showMessageDialog(null, "Error:\n" + e, Util.TITLE, JOptionPane.ERROR_MESSAGE);
	}
}
