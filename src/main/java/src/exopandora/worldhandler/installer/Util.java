/*
 * Constants read by the other installer classes: versions, window title and changelog text.
 */
package src.exopandora.worldhandler.installer;

public class Util
{
	public static final String VERSION_MOD = "4.5";
	public static final String VERSION_MC = "1.11.2";
	/**
	 * Evaluates to "1.11.2-4.5", which extract uses in the bundled jar's resource name.
	 */
	public static final String VERSION = VERSION_MC + "-" + VERSION_MOD;
	public static final String TITLE = "World Handler Installer " + VERSION;
	public static final String CHANGELOG =
			"- Added Attribute generic.armorToughness\n" +
			"- Added Attribute generic.attackSpeed\n" +
			"- Added Attribute generic.luck\n" +
			"- Added Attribute horse.jumpStrength\n" +
			"- Added Attribute zombie.spawnReinforcements\n" +
			"- Fixed generic.maxHealth UUIDs\n" +
			"- Fixed Command Syntax Crash";
}
