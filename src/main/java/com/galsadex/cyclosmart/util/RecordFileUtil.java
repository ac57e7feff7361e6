/*
 * Empty package-private class with no members or behavior.
 */
package com.galsadex.cyclosmart.util;

class RecordFileUtil {
}
