/*
 * Holds one stored record and offers static helpers over Vectors of records. Two records are equal
 * when their id and version match and their keys match after RosterView.toLowerCaseSafe. Name and
 * data do not count toward equality. Because removeAll relies on Vector.contains and
 * removeElement, it uses that same looser notion of equality.
 */
package unnamed;

import java.util.Vector;

public class StoreRecord {

    public int id;

    public int version;

    public String key;

    public String name;

    public byte[] data;

    public StoreRecord(int id, int version, String key, String name, byte[] data){
        this.id = id;
        this.version = version;
        this.key = key;
        this.name = name;
        this.data = data;
    }

    public boolean equals(Object obj_in){
        if(obj_in != null && (obj_in instanceof StoreRecord)){
            StoreRecord record = (StoreRecord)obj_in;
            if(record.id == id &&
                record.version == version &&
                RosterView.toLowerCaseSafe(record.key).equals(RosterView.toLowerCaseSafe(key)))
                return true;
        }
        return false;
    }

    /**
     * Compares the pair (i, j) with the pair (k, l), comparing i with k first. For example, (2, 1)
     * against (2, 0) gives true, and (1, 9) against (2, 0) gives false.
     */
    public static boolean isAfter(int i, int j, int k, int l){
        if(i > k)
            return true;
        if(i == k)
            return j > l;
        else
            return false;
    }

    /**
     * Only the first i elements of toRemove are considered, so i must not exceed toRemove.size().
     * Each matching element is removed from vector once per element of toRemove.
     */
    public static void removeAll(Vector vector, Vector toRemove, int i){
        for(int j = 0; j < i; j++){
            StoreRecord storerecord = (StoreRecord)toRemove.elementAt(j);
            if(vector.contains(storerecord))
                vector.removeElement(storerecord);
        }

    }

    /**
     * Returns null rather than an empty Vector when nothing matches. Every record's name must be
     * non-null.
     */
    public static Vector collectEmpty(Vector vector){
        Vector result = null;
        for(int i = 0; i < vector.size(); i++){
            StoreRecord storerecord = (StoreRecord)vector.elementAt(i);
            if(storerecord.data == null && storerecord.name.equals("")){
                if(result == null)
                    result = new Vector();
                result.addElement(storerecord);
            }
        }

        return result;
    }
}
