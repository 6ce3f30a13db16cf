/*
 * Plain data holder whose public fields are filled from the upgrade query; urls starts as an empty
 * list and is never null unless it is reassigned.
 */
package net.bribetra.smartmallmobile.upgrade;

import java.util.ArrayList;
import java.util.List;

/**
 * The QueryUpgrade reply: the server's newest version number, the upgrade type (above 1 asks the
 * user), its description, the package file (a full URL once a mirror is chosen) and the mirrors.
 */
public class VersionEntity {
	public String number;
	public int status;
	public String description;
	public String file;
	public List<String> urls = new ArrayList<String>();
}
