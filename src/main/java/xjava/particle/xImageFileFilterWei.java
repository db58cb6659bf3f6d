/*
 * Accepts a file only when its name, after the last slash or backslash, ends in .tif or .jpg in
 * any letter case.
 */
package xjava.particle;

import java.io.File;
import java.io.FileFilter;

public class xImageFileFilterWei implements FileFilter {

    public boolean  accept(File f){
        String path = f.getAbsolutePath();
        // Backslashes become slashes so that the split below finds the name with either separator,
        // e.g. dir\A.JPG gives A.JPG.
        path = path.replace('\\', '/');
        path = path.substring(path.lastIndexOf('/')+1);
        
        if ((path.toLowerCase().endsWith(".tif"))
        || (path.toLowerCase().endsWith(".jpg"))
        ){
            return true;
        } else {
            return false;
        }
    }
}
