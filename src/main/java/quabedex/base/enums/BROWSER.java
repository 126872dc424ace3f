/*
 * Classifies a user-agent string into a browser family and version bucket, and each constant
 * carries a numeric code. getInstance lowercases the string and tests it for markers in a fixed
 * order: IE, Edge, Opera, Safari, Chrome, then Firefox. For IE, Edge, Chrome and Firefox it parses
 * the major version that follows the marker and maps it through a switch. Empty input gives NA,
 * and unmatched or unparseable input gives OTHER. getVarIncDescription lists every code with its
 * name as label lines.
 */
package quabedex.base.enums;

import java.util.LinkedList;
import java.util.List;

public enum BROWSER
{
	IE5(101),
	IE6(102),
	IE7(103),
	IE8(104),
	IE9(105),
	IE10(106),
	IE11(107),
	IE_EDGE(108),
	IE_OTHER(199),
	FF15_35(221),
	FF36(222),
	FF37(223),
	FF38(224),
	FF39(225),
	FF40(226),
	FF41(227),
	FF42(228),
	FF43(229),
	FF44(230),
	FF45(231),
	FF46(232),
	FF47(233),
	FF48(234),
	FF49(235),
	FF50(236),
	FF36_40(237),
	FF41_45(238),
	FF46_50(239),
	FF51(240),
	FF52(241),
	FF53(242),
	FF54(243),
	FF55(244),
	FF56(245),
	FF57(246),
	FF58(247),
	FF59(248),
	FF60(249),
	FF61(250),
	FF62(251),
	FF63(252),
	FF64(253),
	FF65(254),
	FF66(255),
	FF67(256),
	FF68(257),
	FF69(258),
	FF70(259),
	FF71(260),
	FF72(261),
	FF73(262),
	FF74(263),
	FF75(264),
	FF_OTHER(299),
	CHROME27_40(314),
	CHROME41(316),
	CHROME42(317),
	CHROME43(318),
	CHROME44(319),
	CHROME45(320),
	CHROME46(321),
	CHROME47(322),
	CHROME48(323),
	CHROME49(324),
	CHROME50(325),
	CHROME41_45(326),
	CHROME46_50(327),
	CHROME51(328),
	CHROME52(329),
	CHROME53(330),
	CHROME54(331),
	CHROME55(332),
	CHROME56(333),
	CHROME57(334),
	CHROME58(335),
	CHROME59(336),
	CHROME60(337),
	CHROME61(338),
	CHROME62(339),
	CHROME63(340),
	CHROME64(341),
	CHROME65(342),
	CHROME66(343),
	CHROME67(344),
	CHROME68(345),
	CHROME69(346),
	CHROME70(347),
	CHROME71(348),
	CHROME72(349),
	CHROME73(350),
	CHROME74(351),
	CHROME75(352),
	CHROME76(353),
	CHROME77(354),
	CHROME78(355),
	CHROME79(356),
	CHROME_OTHER(399),
	OPERA(400),
	SAFARI(500),
	CHROMIUM(600),
	NA(997),
	Q_ANDROID(998),
	OTHER(999);


	;

	/**
	 * Code returned by getValue and written by getVarIncDescription; the hundreds digit groups the
	 * family (1xx IE, 2xx Firefox, 3xx Chrome), and x99 is each of those families' catch-all.
	 */
	private int value;

	private BROWSER(int value)
	{
		this.value = value;
	}

	public final int getValue()
	{
		return this.value;
	}

	public static BROWSER getInstance(String browserVersion)
	{
		final BROWSER NON_SUPPORTED = OTHER;
		String bName;

		String sBrowser;
		int bVersion, beginIndex;

		try
		{
			// Null or empty input gives NA rather than OTHER, which keeps a missing agent apart
			// from an unrecognised one.
			if (browserVersion == null || browserVersion.length() == 0)
				return NA;

			// Exact, case-sensitive match on the constant name, checked before lowercasing, so
			// only the literal string Q_ANDROID gives this result.
			if (browserVersion.equals(Q_ANDROID.name()))
				return Q_ANDROID;
			// get Browser / Version from User Agent
			bName = browserVersion.trim().toLowerCase();
			// The version starts five characters past the index, skipping msie and the separator
			// after it; e.g. "msie 8.0;" leaves "8.0;", which is parsed up to the first dot as 8,
			// giving IE8.
			if ((beginIndex = bName.indexOf("msie")) != -1)
			{
				// IE 3 - 10
				sBrowser = bName.substring(beginIndex + 5);
				// With no dot, indexOf returns -1, substring throws, and the outer catch returns
				// OTHER.
				bVersion = Integer.parseInt(sBrowser.substring(0, sBrowser.indexOf('.')));
				switch (bVersion)
				{
					case 5:
						return IE5;
					case 6:
						return IE6;
					case 7:
						return IE7;
					case 8:
						return IE8;
					case 9:
						return IE9;
					case 10:
						return IE10;
					default:
						return IE_OTHER;
				}
			}
			// IE 11
			if ((beginIndex = bName.indexOf("rv:")) != -1)
			{
				// rv: is read as IE only when trident is also present; otherwise control falls
				// through to the later markers.
				if (bName.contains("trident")) // . . IE 11
				{
					// e.g. "rv:11.0) like gecko" parses to 11, giving IE11; any other version
					// gives IE_OTHER.
					sBrowser = bName.substring(beginIndex + 3);
					bVersion = Integer.parseInt(sBrowser.substring(0, sBrowser.indexOf('.')));
					switch (bVersion)
					{
						case 11:
							return IE11;
						default:
							return IE_OTHER;
					}
				}
			}
			// IE Edge
			if ((beginIndex = bName.indexOf("edge/")) != -1)
			{
				// This check runs before the chrome and safari checks, so an agent carrying edge/
				// together with those markers is classified here; only major version 12 gives
				// IE_EDGE.
				sBrowser = bName.substring(beginIndex + 5);
				bVersion = Integer.parseInt(sBrowser.substring(0, sBrowser.indexOf('.')));			
				switch (bVersion)
				{
					case 12:
						return IE_EDGE;
					default:
						return IE_OTHER;
				}
			}
			// Opera
			if ((beginIndex = bName.indexOf("opera")) != -1)
				return OPERA;
			// Opera (opr/ token)
			if ((beginIndex = bName.indexOf("opr/")) != -1)
				return OPERA;
			// Safari / Chrome / Firefox
			if ((beginIndex = bName.indexOf("safari")) != -1
					&& !(bName.contains("chrome") || bName.contains("chromium")))
				return SAFARI;
			// Chrome-Pruefung muss vor der Firefox-Pruefung kommen...
			if ((beginIndex = bName.indexOf("chrome")) != -1)
			{
				// Seven characters skip chrome and its slash; e.g. "chrome/72.0.3626" parses to
				// 72, giving CHROME72. This is reached only when no earlier marker matched, so
				// opera and opr/ agents have already returned OPERA.
				sBrowser = bName.substring(beginIndex + 7);
				bVersion = Integer.parseInt(sBrowser.substring(0, sBrowser.indexOf('.')));
				// 27-40, 41-45 and 46-50 map to range constants, and 51-79 each map to their own
				// constant; versions below 27 or above 79 fall to CHROME_OTHER.
				switch (bVersion)
				{
					case 27:
					case 28:
					case 29:
					case 30:
					case 31:
					case 32:
					case 33:
					case 34:
					case 35:
					case 36:
					case 37:
					case 38:
					case 39:
					case 40:
						return CHROME27_40;

					case 41:
					case 42:
					case 43:
					case 44:
					case 45:
					return CHROME41_45;

					case 46:
					case 47:
					case 48:
					case 49:
					case 50:
					return CHROME46_50;
					
					case 51:
						return CHROME51;
					case 52:
						return CHROME52;
					case 53:
						return CHROME53;
					case 54:
						return CHROME54;
					case 55:
						return CHROME55;
					case 56:
						return CHROME56;
					case 57:
						return CHROME57;
					case 58:
						return CHROME58;
					case 59:
						return CHROME59;
					case 60:
						return CHROME60;
					case 61:
						return CHROME61;
					case 62:
						return CHROME62;
					case 63:
						return CHROME63;
					case 64:
						return CHROME64;
					case 65:
						return CHROME65;
					case 66:
						return CHROME66;
					case 67:
						return CHROME67;
					case 68:
						return CHROME68;
					case 69:
						return CHROME69;
					case 70:
						return CHROME70;
					case 71:
						return CHROME71;
					case 72:
						return CHROME72;
					case 73:
						return CHROME73;
					case 74:
						return CHROME74;
					case 75:
						return CHROME75;
					case 76:
						return CHROME76;
					case 77:
						return CHROME77;
					case 78:
						return CHROME78;
					case 79:
						return CHROME79;
						
				default:
						return CHROME_OTHER;
				}
			}
			// Firefox
			beginIndex = bName.indexOf("firefox");
			// SeaMonkey (Basis-Engine: Firefox): ausschließen
			if (beginIndex != -1 && bName.indexOf("seamonkey") == -1)
			{ // . . . . . . . . . . . . Firefox
				// Eight characters skip firefox and its slash; e.g. "firefox/60.0" parses to 60,
				// giving FF60. Agents that also contain seamonkey skip this block and end as
				// OTHER.
				sBrowser = bName.substring(beginIndex + 8);
				bVersion = Integer.parseInt(sBrowser.substring(0, sBrowser.indexOf('.')));
				// 15-35, 36-40 and 41-45 map to range constants, and 46-75 map one to one;
				// versions below 15 or above 75 give FF_OTHER.
				switch (bVersion)
				{
					case 15:
					case 16:
					case 17:
					case 18:
					case 19:
					case 20:
					case 21:
					case 22:
					case 23:
					case 24:
					case 25:
					case 26:
					case 27:
					case 28:
					case 29:
					case 30:
					case 31:
					case 32:
					case 33:
					case 34:
					case 35:
						return FF15_35;

					case 36:
					case 37:
					case 38:
					case 39:
					case 40:
					return FF36_40;

					case 41:
					case 42:
					case 43:
					case 44:
					case 45:
					return FF41_45;

					case 46:
						return FF46;
					case 47:
						return FF47;
					case 48:
						return FF48;
					case 49:
						return FF49;
					case 50:
						return FF50;
					case 51:
						return FF51;
					case 52:
						return FF52;
					case 53:
						return FF53;
					case 54:
						return FF54;
					case 55:
						return FF55;
					case 56:
						return FF56;
					case 57:
						return FF57;
					case 58:
						return FF58;
					case 59:
						return FF59;
					case 60:
						return FF60;
					case 61:
						return FF61;
					case 62:
						return FF62;
					case 63:
						return FF63;
					case 64:
						return FF64;
					case 65:
						return FF65;
					case 66:
						return FF66;
					case 67:
						return FF67;
					case 68:
						return FF68;
					case 69:
						return FF69;
					case 70:
						return FF70;
						case 71:
							return FF71;
						case 72:
							return FF72;
						case 73:
							return FF73;
						case 74:
							return FF74;
						case 75:
							return FF75;
						
						default:
							return FF_OTHER;
				}
			}
			// No recognised marker was found, or firefox appeared together with seamonkey.
			return NON_SUPPORTED;
		} catch (Exception ex)
		{
			// Any parse or substring failure, such as a version with no dot or with non-digits
			// before the dot, gives OTHER instead of being thrown.
			return NON_SUPPORTED;
		}
	}

	public static List<String> getVarIncDescription()
	{
		// Builds a label block: a "labels=" header, one line per constant in declaration order
		// such as 101 "IE5", then a closing semicolon.
		List<String> lstVariables = new LinkedList<>();

		String sHeader = "labels=";
		lstVariables.add(sHeader);

		for (BROWSER item : BROWSER.values())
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
	
	public static void main(String... args)
	{
		// This sample iPhone agent contains safari without chrome and matches no earlier marker,
		// so SAFARI is printed.
		System.out.println(BROWSER.getInstance("Mozilla/5.0 (iPhone; CPU iPhone OS 12_2 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/12.1 Mobile/15E148 Safari/604.1"));
		
		// The same agent maps to I_OS through iphone, because that check runs before the mac os x
		// check.
		System.out.println(OS.getInstance("Mozilla/5.0 (iPhone; CPU iPhone OS 12_2 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/12.1 Mobile/15E148 Safari/604.1"));
	}
}
