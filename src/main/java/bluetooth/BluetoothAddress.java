/*
 * Parses a Bluetooth connection URL of the form protocol, MAC, optional service port, then
 * semicolon-separated key=value options, into fields fixed at construction. The constructor checks
 * the protocol prefix and then hands the whole string to parseAddress, which splits it on ';' and
 * fills the MAC, service port, name, the four boolean flags and the PIN. The MAC is kept as 12
 * characters with no separators, and formatMac rebuilds a separated, case-normalised form from it
 * on demand.
 */
package bluetooth;

import app.util.StringUtil;

public class BluetoothAddress {
	private final String address;
	private final String protocol;
	private String mac;
	private String servicePort;
	private String name;
	
	private boolean authenticate;
	private boolean authorize;
	private boolean encrypt;
	private boolean master;
	
	private int pin = -1;
	
	public BluetoothAddress(String address) throws Exception {
		if(StringUtil.isBlank(address))
			throw new Exception("Invalid Bluetooth address format "+address);
		this.address = address;
		if (address.startsWith("btspp://"))
			protocol = "btspp://";			
		else if (address.startsWith("btl2cap://"))
			protocol = "btl2cap://";					
		else
			throw new Exception("Invalid Bluetooth address format - protocol not supported: "+address);			
		
		parseAddress(address);
	}

	private void parseAddress(String connUrl) throws Exception {
		// The first element is expected to hold the protocol, MAC and optional port, and the
		// remaining elements the key=value options.
		String params[] = StringUtil.splitString(connUrl, ";");
		if(params == null || params.length == 0) 
			throw new Exception("Invalid Bluetooth address format ");
		
		mac = extractMac(params);
		name = getParam("name", params);
		authenticate = getBooleanParam("authenticate", params);
		authorize = getBooleanParam("authorize", params);
		encrypt = getBooleanParam("encrypt", params);
		master = getBooleanParam("master", params);
		
		String pinStr = getParam("pin", params);
		if(pinStr != null) {
			try {
				// A wrong length throws a plain Exception that the NumberFormatException catch
				// does not intercept, so it reaches the caller directly; a non-numeric value such
				// as "12a4" is rethrown with the same message. With no pin option, pin stays -1.
				if(pinStr.length() != 4)
					throw new Exception("Invalid Bluetooth address format - PIN must consist of 4 digits: "+address);
				pin = Integer.parseInt(pinStr);
			} catch(NumberFormatException e) {
				throw new Exception("Invalid Bluetooth address format - PIN must consist of 4 digits: "+address);
			}
		}
			
	}

	/**
	 * Returns the setting of the first option whose text starts with key, taking everything after
	 * the '=' reported by lastIndexOfChar and comparing it case-insensitively with "true" after
	 * trimming. For example, "encrypt= TRUE " gives true, "encrypt=yes" gives false, and a missing
	 * key gives false. A matching option with no '=' throws.
	 */
	private boolean getBooleanParam(String key, String[] params) throws Exception {
		String param = null;
		boolean enabled = false;
		for (int i = 0; i < params.length; i++) {
			// This is a prefix match, so any earlier option that merely begins with the key text
			// is taken instead of the exact key.
			if (params[i].startsWith(key)) {
				int idx = StringUtil.lastIndexOfChar(params[i], '=');
				if(idx == -1)
					throw new Exception("Illegal parameter format: "+params[i]);
				String value = params[i].substring(idx+1, params[i].length());
				if(value != null && value.trim().equalsIgnoreCase("true"))
					enabled = true;
				else 
					enabled = false;
				param = params[i];
				break;
			}
		}
		return (param == null) ? false : enabled;
	}

	/**
	 * Takes the text after the protocol prefix of the URL part and splits off a service port when
	 * the colon count allows. It then returns the MAC as 12 characters: either as given, or by
	 * keeping the two-character groups of a 17-character colon-separated form.
	 */
	private String extractMac(String[] params) throws Exception {
		String urlPart = null;
		int macStart = -1;
		
		for (int i = 0; i < params.length; i++) {
			if (params[i].startsWith("btspp://") || params[i].startsWith("btl2cap://")) {
				urlPart = params[i];
				break;
			}
		}
		if(urlPart.startsWith("btspp://"))
			macStart = 8;
		else if(urlPart.startsWith("btl2cap://"))
			macStart = 10;
			
		String macAd = urlPart.substring(macStart, urlPart.length());		
		if(macAd.length() < 12)
			throw new Exception("Invalid Bluetooth address format - mac address format not valid: "+macAd+" in Url: "+address);
		
		// Text longer than a bare 12-character MAC has either a port or separators. One colon
		// means bare MAC plus port, and six colons means separated MAC plus port; both are cut at
		// the colon reported by lastIndexOfChar. For example, "00:11:22:33:44:55:3" (19
		// characters, six colons) gives port "3" and MAC text "00:11:22:33:44:55". Five colons
		// with no port is left intact, and other counts beyond 17 characters are rejected.
		if(macAd.length() > 12) {
			int cntColon = 0;
			for(int i=0;i<macAd.length();i++) {
				if(macAd.charAt(i) == ':')
					cntColon++;
			}
			if(cntColon == 1 || cntColon == 6) {
				int idx = StringUtil.lastIndexOfChar(macAd, ':');
				if(idx < 0)
					throw new Exception("Invalid Bluetooth address format - separator for serviceport invalid: "+macAd+" in Url: "+address);
				servicePort = macAd.substring(idx+1, macAd.length());
				macAd = macAd.substring(0, idx);
			} else if(macAd.length() > 17) {
				throw new Exception("Invalid Bluetooth address format - separator character for service port invalid: "+macAd+" in Url: "+address);
			}
		}
				
		// For the separated form, the pairs start every third character (0, 3, ... 15), so
		// "00:11:22:33:44:55" becomes "001122334455" whatever the separator is.
		if(macAd.length() >= 17) {
			StringBuffer mac = new StringBuffer();
			int startPos = 0;
			for(int i=0; i<6; i++) {
				startPos = i * 3;
				mac.append(macAd.substring(startPos, startPos+2));
			}
			return mac.toString();
		} else if(macAd.length() == 12) {			
			return macAd;
		}
			
		throw new Exception("Invalid Bluetooth address format - mac address format invalid: "+macAd+" in Url: "+address);
	}

	private String getParam(String key, String[] params) throws Exception {
		String value = null;
		for (int i = 0; i < params.length; i++) {
			if (params[i].startsWith(key)) {
				int idx = StringUtil.lastIndexOfChar(params[i], '=');
				if(idx == -1)
					throw new Exception("Invalid Bluetooth address format - invalid format for parameter: "+key+" : "+address);
				value = params[i].substring(idx+1, params[i].length());
				break;
			}
		}
		return value;
	}
	
	/**
	 * Reads the stored 12-character MAC two characters at a time and puts the separator between
	 * the six pairs but not after the last one. A blank separator joins them directly. For
	 * example, formatMac(":", true) on "a0b1c2d3e4f5" gives "A0:B1:C2:D3:E4:F5".
	 */
	public String formatMac(String separateValues, boolean upper) {
		StringBuffer mac = new StringBuffer();
		String macPart = null;
		int startPos = 0;
		for(int i=0; i<6; i++) {
			startPos = i * 2;
			macPart = this.mac.substring(startPos, startPos+2);
			if(!StringUtil.isBlank(separateValues) && i != 5)
				mac.append(macPart + separateValues);
			else 
				mac.append(macPart);
		}
		
		if(upper)
			return mac.toString().toUpperCase();
		else
			return mac.toString().toLowerCase();
	}
	
	
	@Override
	public String toString() {
		StringBuffer b = new StringBuffer();
		b.append("BluetoothAddress:\n")
		.append("  MAC: "+mac+"\n")
		.append("  MAC(:): "+formatMac("-", true)+"\n")
		.append("  MAC(-): "+formatMac(":", false)+"\n")
		.append("  ServicePort: "+servicePort+"\n")
		.append("  Authenticate: "+authenticate+"\n")
		.append("  Authorize: "+authorize+"\n")
		.append("  Encrypt: "+encrypt+"\n")
		.append("  Master: "+master+"\n")
		.append("  Pin: "+pin+"\n");
		return b.toString();
	}
	
}
