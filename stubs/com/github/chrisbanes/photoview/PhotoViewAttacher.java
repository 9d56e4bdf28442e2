// Stand-in for the PhotoView library's zoom attacher (not served here). Callers only hold it
// as a field type.
package com.github.chrisbanes.photoview;

public class PhotoViewAttacher {
}
