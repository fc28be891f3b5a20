/* Stand-in for xlog's two native libraries: built empty, once under each name, so that
 * System.loadLibrary finds them. The Java stand-in in com/tencent/mars/xlog does the writing. */
int xlog_placeholder;
