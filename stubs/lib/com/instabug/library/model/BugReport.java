// Stand-in for Instabug's BugReport model: the tree uses it only as a type.
package com.instabug.library.model;

public class BugReport {
}
