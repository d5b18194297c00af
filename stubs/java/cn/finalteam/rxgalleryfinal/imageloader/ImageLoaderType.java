// Stand-in for the image picker's ImageLoaderType (cn.finalteam.rxgalleryfinal.imageloader).
package cn.finalteam.rxgalleryfinal.imageloader;

public enum ImageLoaderType {
    FRESCO
}
