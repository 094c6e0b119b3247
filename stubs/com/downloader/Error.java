// Stand-in for PRDownloader's Error (not served by Maven Central): what a failed download reports.
package com.downloader;

public class Error {
}
