/*
 * Command-line tool that looks up one or more device names given as arguments. It prints the
 * directory server list, copies the arguments into a list, asks the Directory for their DeviceInfo
 * in a single call, and prints each result.
 */
package cern.cmw.directory.test;

import cern.cmw.directory.client.DeviceInfo;
import cern.cmw.directory.client.Directory;

import java.util.ArrayList;
import java.util.List;

public class GetDeviceInfo {

	public static void main(String args[]) {

		// At least one device name is required. With none, it prints usage and exits with status
		// 0.
		if (args.length == 0) {
			System.out.println("usage: GetDeviceInfo DEVICE*");
			System.exit(0);
		}
		
		Directory dir = Directory.getInstance();
		System.out.print("Directory list: ");
		for (Directory.Server addr : dir.getDirectoryList()) {
			System.out.print(addr + " ");
		}
		System.out.println();
		
		List<String> deviceList = new ArrayList<String>();
		for (String dev : args) {
			deviceList.add(dev);
		}
		
		System.out.println("Getting device infos...");
		List<DeviceInfo> result = null;
		try {
			result = dir.getDeviceInfo(deviceList);
		} catch (Exception e) {
	    	e.printStackTrace();
	    	System.out.println("[failed]");
	    	// Exiting here stops the loop below from running after a failed lookup, when result
	    	// would still be null.
	    	System.exit(-1);
	    }
		
		System.out.println("The list of device is: ");
		for (DeviceInfo deviceInfo : result) {
			System.out.println(deviceInfo);
		}
	    System.out.println("[success]");
	}
}
