/*
 * Classifies a user-agent string into an operating-system constant, and each constant carries a
 * numeric code grouped by hundreds per family. getInstance lowercases the string and tests
 * substrings in a fixed order in which earlier, more specific markers win; only Android gets a
 * parsed major version. Null or empty input gives NA, and anything unmatched or throwing gives
 * OTHER. getVarIncDescription produces the same label block format as the browser enum.
 */
package quabedex.base.enums;

import java.util.LinkedList;
import java.util.List;

public enum OS
{
	ANDROID1(101),
	ANDROID2(102),
	ANDROID3(103),
	ANDROID4(104),
	ANDROID5(105),
	ANDROID6(106),
	ANDROID7(107),
	ANDROID_OTHER(199),
	WINNT(201),
	WINXP(202),
	WIN2000(203),
	WIN2003(204),
	WINVISTA(205),
	WIN7(206),
	WIN8(207),
	WIN8_1(208),
	WIN10(210),
	WIN_CE(280),
	WIN_PHONE(281),
	WIN_PHONE10(282),
	WIN_OTHER(299),
	OS_X(301),
	I_OS(351),
	OS_OTHER(399),
	UNIX(401),
	NA(997),
	OTHER(999),
	;

	private int value;

	private OS(int value)
	{
		this.value = value;
	}

	public final int getValue()
	{
		return this.value;
	}

	public static OS getInstance(String OS_Version)
	{
		final OS NON_SUPPORTED = OTHER;
		String os;
		int beginIndex;

		try
		{
			if (OS_Version == null || OS_Version.length() == 0)
				return NA;
		
			// get OS / Version from User Agent
			os = OS_Version.trim().toLowerCase();
			if ((beginIndex = os.indexOf("android")) != -1)
			{
				// Eight characters skip android and its separator; e.g. "android 7.1.1;" leaves
				// "7.1.1;", whose part before the first dot is "7", giving ANDROID7.
				String sversion = os.substring(beginIndex + 8);
				// A missing dot throws here, outside the inner try, so the outer catch returns
				// OTHER rather than ANDROID_OTHER.
				String sBrowser = sversion.substring(0, sversion.indexOf('.'));
				int oversion;
				try
				{
					// A non-numeric version such as "android x.y" gives ANDROID_OTHER.
					oversion = Integer.parseInt(sBrowser);
				} catch (Exception e)
				{
					return ANDROID_OTHER;
				}
				switch (oversion)
				{
					case 1:
						return ANDROID1;
					case 2:
						return ANDROID2;
					case 3:
						return ANDROID3;
					case 4:
						return ANDROID4;
					case 5:
						return ANDROID5;
					case 6:
						return ANDROID6;
					case 7:
						return ANDROID7;
					default:
						return ANDROID_OTHER;
				}
			}
			if (os.contains("windows nt 4") || os.contains("winnt4.0"))
				return WINNT;
			if (os.contains("windows nt 5.0") || os.contains("windows 2000"))
				return WIN2000;
			if (os.contains("windows nt 5.1") || os.contains("windows xp"))
				return WINXP;
			if (os.contains("windows nt 5.2"))
				return WIN2003;
			if (os.contains("windows nt 6.1") || os.contains("windows 7"))
				return WIN7;
			if (os.contains("windows nt 6.2") || os.contains("windows 8"))
				return WIN8;
			if (os.contains("windows nt 6.3"))
				return WIN8_1;
			// Any NT 6.x string not matched above lands here, e.g. windows nt 6.0 gives WINVISTA;
			// this check must follow the 6.1, 6.2 and 6.3 checks, which it would otherwise
			// swallow.
			if (os.contains("windows nt 6") || os.contains("windows vista"))
				return WINVISTA;
			if (os.contains("windows nt 10.0"))
				return WIN10;
			if (os.contains("windows ce"))
				return WIN_CE;
			// The phone 10.0 check precedes the general windows phone check, and both precede the
			// bare windows fallback.
			if (os.contains("windows phone 10.0"))
				return WIN_PHONE10;
			if (os.contains("windows phone"))
				return WIN_PHONE;
			if (os.contains("windows"))
				return WIN_OTHER;
			// This check runs before mac os x because iOS agents can also contain that text, as in
			// "like mac os x".
			if (os.contains("ipad") || os.contains("iphone") || os.contains("ipod"))
				return I_OS;
			if (os.contains("mac os x"))
				return OS_X;
			if (os.contains("macintosh") || os.contains("powerpc"))
				return OS_OTHER;
			// Linux and BSD markers all map to UNIX; Android agents, which may also contain linux,
			// have already returned above.
			if (os.contains("linux") || os.contains("ubuntu") || os.contains("red hat") || os.contains("fedora")
					|| os.contains("chromiumos") || os.contains("chromeos") || os.contains("openbsd")
					|| os.contains("freebsd") || os.contains("netbsd"))
				return UNIX;
			return NON_SUPPORTED;
		} catch (Exception ex)
		{
			return NON_SUPPORTED;
		}
	}

	public static List<String> getVarIncDescription()
	{
		// Header, one line per constant such as 206 "WIN7", then a closing semicolon, the same
		// layout as the browser list.
		List<String> lstVariables = new LinkedList<>();

		String sHeader = "labels=";
		lstVariables.add(sHeader);

		for (OS item : OS.values())
		{
			String currentLine = String.format("%d \"%s\"", item.value, item.name());
			lstVariables.add(currentLine);
		}
		lstVariables.add(";");
		return lstVariables;
	}

	@Override
	public final String toString()
	{
		// Yields just the constant name, the same as name().
		StringBuilder sb = new StringBuilder();
		sb.append(name());
		return sb.toString();
	}
}
