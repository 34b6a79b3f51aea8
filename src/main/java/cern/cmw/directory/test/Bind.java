/*
 * Command-line tool that prints the directory servers known to the shared Directory instance, then
 * registers one RDA server from a name and a location through bind. It prints success, or prints a
 * stack trace and exits with status -1 on any exception.
 */
package cern.cmw.directory.test;

import cern.cmw.directory.client.Directory;
import cern.cmw.directory.client.ServerInfo;

public class Bind {
	
	/**
	 * Invoke a bind by name. Use the syntax: java cern.cmw.directory.test.Bind SERVER LOCATION
	 */
	
	public static void main(String args[]) {
		// Exactly two arguments are required. Any other count prints usage and exits with status
		// 0, not an error code.
		if (args.length != 2) {
			System.out.println("usage: Bind SERVER LOCATION");
			System.exit(0);
		}
		Directory dir = Directory.getInstance();
		System.out.print("Directory list: ");
		for (Directory.Server addr: dir.getDirectoryList()) {
			System.out.print(addr + " ");
		}
		System.out.println();
		System.out.println("Binding " + args[0] + " " + args[1] + "...");
		try {
			dir.bind(ServerInfo.createRDA(args[0], args[1]));
		} catch (Exception e) {
	    	e.printStackTrace();
	    	System.out.println("[failed]");
	    	System.exit(-1);
	    }
	    System.out.println("[success]");
	}	
}
