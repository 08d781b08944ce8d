/*
 * A Screen task that records the player's stateId in run and later acts on the board selection in
 * doAction. run must come first, because doAction compares the current stateId with the saved one
 * and quits on a mismatch. It also resets combat when the local player is busy. If the selected
 * column differs from Board.currentColumn, it calls onCommand and stops. Otherwise it selects the
 * row, sends it over the network and waits on a gate. With no selection it logs an error and
 * clears GameLoop.currentScreen.
 */
package app.game;

public class StateTask extends app.game.Screen
{
	/**
	 * stateId captured in run, used to spot a change before doAction.
	 */
	private int savedStamp;
	@Override
	public String toString()
	{
		return displayName;
	}

	public void run()
	{
		super.initTask();
		savedStamp = app.game.Player.getInstance().stateId;
	}
	private static String exitMessage;
	private static String errorMessage;
	private static String displayName;
	static
	{
		initStrings();
	}
	private static void initStrings()
	{
		exitMessage = decodeString(new byte[]{});
		errorMessage = decodeString(new byte[]{});
		displayName = decodeString(new byte[]{});
	}
	// Decodes an obfuscated string; returns "" when the trailing checksum does not match
	private static String decodeString(byte[] d)
	{
		int n=d.length-2;
		byte[] out=new byte[n];
		byte[] key=new byte[]{};
		for(int i=0;i<n;i++)out[i]=(byte)(((d[i]&0xFF)^((i*13)&0xFF)^(key[(i*7+3)&0xF]&0xFF))-(key[i&0xF]&0xFF));
		int calc=0;
		for(int i=0;i<n;i++)calc=(calc*31+(out[i]&0xFF))&0xFFFF;
		int stored=((d[n]&0xFF)<<8)|(d[n+1]&0xFF);
		if(calc!=stored)return"";
		try{return new String(out,0,n,"UTF-8");}
		catch(Exception e){return"";}
	}

	@Override
	protected void doAction()
	{
		// Abort if the player's state changed since the task started
		if (app.game.Player.getInstance().stateId != savedStamp)
		{
			app.game.GameLoop.log(exitMessage);
			app.game.GameLoop.currentScreen = null;
			return;
		}
		if (isLocalPlayerBusy())
		{
			resetCombat(false);
			return;
		}
		// A negative column or row means nothing is selected.
		byte col = app.game.Display2.selectedColumn();
		byte row = app.game.Display2.selectedRow();
		if (col >= 0 && row >= 0)
		{
			if (app.game.Board.currentColumn != col)
			{
				// Sends the column change and returns; the row is handled only once the column
				// matches.
				onCommand(col, -2, -1, -1);
				return;
			}
			app.game.Display2.selectRow(row, 0, 0);
			app.game.Network.instance().sendTwoBytes(row, 0, -1);
			// Blocks until the gate flag is raised, after the row has been sent.
			app.game.ThreadGate.waitFlagC();
			return;
		}
		app.game.GameLoop.log(errorMessage);
		app.game.GameLoop.currentScreen = null;
	}
}
