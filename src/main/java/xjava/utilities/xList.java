/*
 * Lists files under a directory as sorted absolute paths with forward slashes, optionally through
 * a FileFilter and optionally descending into subdirectories. Every listing ends in xListFiles,
 * which walks the directory, collects matches into one shared Vector, sorts it and tidies each
 * path; the String[] methods only convert or concatenate those Vectors. Wildcard paths are first
 * split by listWildFiles or listFilesW into a fixed base directory and a pattern. The
 * three-argument listFiles then makes that pattern absolute for an xListFileFilterWildcard.
 * Overloads taking arrays join per-entry results in input order and keep duplicates.
 */
package xjava.utilities;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Vector;

/**
 *  List files from a directory, including wildcards
 */
public class xList {

    public static void main(String[] args){
        String dir="."; // Folder mit Bilddaten
        if (args.length>0){
            dir=args[0];
        }
        String[] list;
        // Prints each match of a fixed wildcard path, one absolute path per line.
        list=xList.listWildFiles("E:/Data/Images/Zement/0cemsuisse-poro-perme/*/xPoreSizeDistribution0p0*.txt");
        for (int i=0; i<list.length; i++){
            System.out.println(list[i]);
        }
    }



    /**
     * Concatenates the matches of each pattern in order, so each block is sorted but the whole
     * need not be, and a file matched twice appears twice; an empty input array gives an empty
     * result.
     */
    public static String[] listWildFiles(String[] wildfiles){
        String[] result=new String[0];
        for (int m=0; m<wildfiles.length; m++){
            String[] resultTemp=xList.listWildFiles(wildfiles[m]);
            if (resultTemp!=null){
                if (resultTemp.length>0){
                    String[] dummy=new String[result.length+resultTemp.length];
                    int pos=0;
                    for (int i=0; i<result.length; i++){
                        dummy[pos]=result[i];
                        pos++;
                    }
                    for (int i=0; i<resultTemp.length; i++){
                        dummy[pos]=resultTemp[i];
                        pos++;
                    }
                    result=dummy;
                }
            }
        }
        return result;
    }

    /**
     * Splits the path at the last '/' before the first wildcard into a base directory and a
     * pattern, then lists recursively.
     */
    public static String[] listWildFiles(String wildfile){
        wildfile=wildfile.replace('\\','/');
        String dir="";
        String wildcard="";
        int posfirstwildcard=wildfile.indexOf('*');
        // The first wildcard is the earlier of the first '*' and the first '?' (indexOf gives -1 when absent).
        int posfirstquestion=wildfile.indexOf('?');
        if (posfirstquestion>=0 && (posfirstwildcard<0 || posfirstquestion<posfirstwildcard)) posfirstwildcard=posfirstquestion;
        if (posfirstwildcard>=0){
            int posdirendfirstwildcard=wildfile.substring(0,posfirstwildcard).lastIndexOf('/');
            if (posdirendfirstwildcard>=0){
                if (wildfile.substring(posdirendfirstwildcard+1).indexOf('/')>=0){
                    wildcard="./"+wildfile.substring(posdirendfirstwildcard+1);
                    dir=wildfile.substring(0,posdirendfirstwildcard+1);
                } else {
                    // A wildcard only in the last component stays a bare name, which listFiles
                    // joins to the absolute dir.
                    wildcard=wildfile.substring(posdirendfirstwildcard+1);
                    dir=wildfile.substring(0,posdirendfirstwildcard+1);
                }
            } else {
                // With no '/' before the wildcard, the whole input is taken relative to the
                // working directory.
                wildcard="./"+wildfile;
                dir=".";
            }
        } else {
            // Without a wildcard the input is listed with an empty pattern; if it names a file,
            // xListFiles returns just that file.
            dir=wildfile;
        }
        return listFiles(dir,wildcard,true);
    }

    public static String[] listFiles(String dir, String wildfile){
        return listFiles(dir,wildfile,false);
    }

    public static String[] listFiles(String dir, String wildfile, boolean recursive){
        String[] result;
        String absdir=new File(dir).getAbsolutePath().replace('\\','/');
        // Dropping a trailing '.', as from dir ".", lets bare names join as '<absolute>/name'.
        if (absdir.endsWith(".")) absdir=absdir.substring(0,absdir.length()-1);
        if (!absdir.endsWith("/")) absdir=absdir+"/";
        String basedir=new File(dir).getAbsolutePath().replace('\\','/');
        if (!basedir.endsWith("/")) basedir=basedir+"/";
        if (basedir.endsWith(".")) basedir=basedir.substring(0,basedir.length()-1);
        wildfile=wildfile.replace('\\','/');
        // Patterns starting with './' are joined to basedir, names without '/' to absdir, and
        // patterns with any other '/' are passed on unchanged.
        if (wildfile.startsWith("./")){
            wildfile=basedir+wildfile.substring(2);
        } else {
            if (wildfile.indexOf('/')<0){
                wildfile=absdir+wildfile;
            }
        }
        // The filter gets the absolute pattern and the recursive flag; xListFiles only enters
        // directories the filter accepts.
        Vector files=xListFiles(dir,new xListFileFilterWildcard(wildfile,recursive),recursive);
        result=new String[files.size()];
        for (int i=0; i<files.size(); i++){
            result[i]=files.get(i).toString();
        }
        return result;
    }

    public static String[] listFilesW(String dir, boolean allvalues){
        String wildfile=""+dir;
        String absdir=""+dir;
        String[] result;
        // extract directory from wildcard path
        if (wildfile.indexOf('/')>=0){
            while (wildfile.indexOf('*')>0 || wildfile.indexOf('?')>0){
                // Verzeichnis, in dem das Verzeichnis mit Wildcard liegen koennte?
                wildfile=wildfile.substring(0,wildfile.lastIndexOf('/',wildfile.length()-2)+1);
            }
            String wild=absdir.substring(wildfile.length());
            if (wild.length()<=0) wild="*";
            wild="./"+wild;
            absdir=wildfile;
            wildfile=wild;
        } else {
            // a bare folder name lists everything in it; a bare file name lists itself
            absdir=wildfile;
            wildfile="*";
        }
        // Always recursive, whatever allvalues is.
        result=xList.listFiles(absdir,wildfile,true);
        return result;
    }

    /**
     * Joins listFilesW results per entry in input order; null or empty results are skipped.
     */
    public static String[] listFiles(String[] dir, boolean allvalues){
        String[] result=new String[0];
        for (int m=0; m<dir.length; m++){
            String[] resultTemp=listFilesW(dir[m],allvalues);
            if (resultTemp!=null){
                if (resultTemp.length>0){
                    String[] dummy=new String[result.length+resultTemp.length];
                    int pos=0;
                    for (int i=0; i<result.length; i++){
                        dummy[pos]=result[i];
                        pos++;
                    }
                    for (int i=0; i<resultTemp.length; i++){
                        dummy[pos]=resultTemp[i];
                        pos++;
                    }
                    result=dummy;
                }
            }
        }
        return result;
    }

    public static String[] listFiles(String[] dir, String wildfile, boolean allvalues){
        String[] result=new String[0];
        for (int m=0; m<dir.length; m++){
            // allvalues is passed as the recursive flag.
            String[] resultTemp=listFiles(dir[m],wildfile,allvalues);
            if (resultTemp!=null){
                if (resultTemp.length>0){
                    String[] dummy=new String[result.length+resultTemp.length];
                    int pos=0;
                    for (int i=0; i<result.length; i++){
                        dummy[pos]=result[i];
                        pos++;
                    }
                    for (int i=0; i<resultTemp.length; i++){
                        dummy[pos]=resultTemp[i];
                        pos++;
                    }
                    result=dummy;
                }
            }
        }
        return result;
    }

    public static String[] listFiles(String dir){
        return listFiles(dir, false);
    }

    public static String[] listFiles(String dir, boolean subdir){
        String[] result;
        // A null filter makes xListFiles accept every entry through xListFileFilterAll.
        Vector files=xListFiles(dir,null,subdir);
        result=new String[files.size()];
        for (int i=0; i<files.size(); i++){
            result[i]=files.get(i).toString();
        }
        return result;
    }

    public static String[] listImaFiles(String dir){
        return listImaFiles(dir, false);
    }

    public static String[] listImaFiles(String dir, boolean subdir){
        String[] result;
        Vector files=xListFiles(dir, new xListFileFilter(), subdir);
        result=new String[files.size()];
        for (int i=0; i<files.size(); i++){
            result[i]=files.get(i).toString();
        }
        return result;
    }


    public static String[] listFiles(String dir, FileFilter filter){
        String[] result;
        // A null third argument can only match the Vector overload, which always recurses, so
        // subdirectories are listed too.
        Vector files=xListFiles(dir,filter,null);
        result=new String[files.size()];
        for (int i=0; i<files.size(); i++){
            result[i]=files.get(i).toString();
        }
        return result;
    }

    public static String[] listFiles(String[] dir, FileFilter filter, boolean subdir){
        String[] result;
        // Each directory's Vector is sorted on its own; appending them keeps input order between
        // directories.
        Vector allfiles=new Vector();
        for (int m=0; m<dir.length; m++){
            Vector files=xListFiles(dir[m],filter,subdir);
            for (int i=0; i<files.size(); i++){
                allfiles.add(files.get(i));
            }
        }
        result=new String[allfiles.size()];
        for (int i=0; i<allfiles.size(); i++){
            result[i]=allfiles.get(i).toString();
        }
        return result;
    }

    public static String[] listFiles(String dir, FileFilter filter, boolean subdir){
        String[] result;
        Vector files=xListFiles(dir,filter,subdir);
        result=new String[files.size()];
        for (int i=0; i<files.size(); i++){
            result[i]=files.get(i).toString();
        }
        return result;
    }


    public static Vector xListFiles(String dir, FileFilter filefilter, boolean recurse){
        return xListFiles(dir, filefilter, null, recurse);
    }

    public static Vector xListFiles(String dir, FileFilter filefilter, Vector list){
        return xListFiles(dir,filefilter,list,true);
    }

    /**
     * Collects files accepted by the filter into vect, recursing into accepted directories when
     * recurse is set, then sorts and normalises the collected paths.
     */
    public static Vector xListFiles(String dir, FileFilter filefilter, Vector list, boolean recurse){
        if (filefilter==null) filefilter=new xListFileFilterAll();
        Vector vect;
        // Recursive calls pass the same Vector, so the whole tree lands in one list; a given list
        // is appended to, not cleared.
        if (list==null){
            vect=new Vector();
        } else {
            vect=list;
        }
        File file= new File(dir);
        // File.listFiles gives null when dir is not a directory or cannot be read; that case
        // returns the list unchanged.
        File[] fileList = file.listFiles(filefilter);

        // A plain file is added as itself, without applying the filter or sorting.
        if (file.isFile()){
            vect.add(file.getAbsolutePath());
            return vect;
        }

        if (fileList==null) return vect;

        for (int i=0; i<fileList.length; i++){
            if (fileList[i].isFile()) vect.add(fileList[i].getAbsolutePath());
            if (fileList[i].isDirectory() && recurse){
                // The three-argument overload always recurses, so deeper levels are entered
                // regardless of the caller's flag once the first level is.
                xList.xListFiles(fileList[i].getAbsolutePath(),filefilter,vect);
            }
        }

        // Each nested call sorts and rewrites the whole shared Vector, and the outermost call
        // sorts it again, so the final order covers every collected path.
        xSort[] temp=new xSort[vect.size()];
        for (int i=0; i<vect.size(); i++){
            temp[i]=new xSort((String)vect.get(i));
        }
        Arrays.sort(temp);
        for (int i=0; i<vect.size(); i++){
            String path=temp[i].path;
            // Backslashes become '/', then each '/./' collapses to '/': 'C:/w/./a.txt' becomes
            // 'C:/w/a.txt'.
            path = path.replace('\\','/');
            while (path.indexOf("/./")>=0) path = path.substring(0,path.indexOf("/./"))+path.substring(path.indexOf("/./")+2);
            vect.set(i,path);
        }

        return vect;
    }



    /**
     * Wraps a path so Arrays.sort orders paths by String.compareTo, which is case-sensitive by
     * UTF-16 code: 'B.txt' sorts before 'a.txt'.
     */
    private static class xSort implements Comparable {
        public String path;
        public xSort(String path){
            this.path=path;
        }
        
        /**
         * Reduces String.compareTo to -1, 0 or 1; equal paths give 0 and both stay in the list.
         */
        public int compareTo(Object p){
            xSort xsort=(xSort)p;
            if (path.compareTo(xsort.path)>0){
                    return 1;
            } else {
                    if (path.compareTo(xsort.path)<0){
                            return -1;
                    } else {
                            return 0;
                    }	
            }	
        }
    }

}
