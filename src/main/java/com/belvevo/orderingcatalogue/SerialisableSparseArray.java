/*
 * Lets an Android SparseArray go through Java serialisation by wrapping it and writing it as a
 * list of key-value pairs. writeObject turns each entry into a two-element array in index order.
 * readObject builds a new SparseArray and puts each pair back, so the stored values must
 * themselves be serialisable.
 */
package com.belvevo.orderingcatalogue;

import android.support.annotation.NonNull;
import android.util.SparseArray;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.List;

public class SerialisableSparseArray<E> implements Serializable{
    private static final long serialVersionUID = 1345724649730758524L;
    private SparseArray<E> mSparseArray;

    public SerialisableSparseArray(@NonNull final SparseArray<E> sparseArray) {
        mSparseArray = sparseArray;
    }

    public SparseArray<E> getSparseArray() {
        return mSparseArray;
    }

    private void writeObject(ObjectOutputStream oos) throws IOException {
        List<Object[]> keyValueList = new ArrayList<Object[]>();
        for (int i = 0; i < mSparseArray.size(); i++) {
            // The int key is autoboxed to Integer, which readObject casts back before putting the
            // pair.
            Object[] entry = {mSparseArray.keyAt(i), mSparseArray.valueAt(i)};
            keyValueList.add(entry);
        }
        oos.writeObject(keyValueList);
    }

    @SuppressWarnings("unchecked")
    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        mSparseArray = new SparseArray<E>();
        Object observedObject = ois.readObject();
        // Any other top-level object is reported as a corrupted stream; entries inside the list
        // are cast without checks, so a wrong element type throws ClassCastException.
        if (!(observedObject instanceof List<?>)) {
            throw new StreamCorruptedException("List not of expected type");
        }
        List<?> keyValueEntries = (List<?>)observedObject;
        for (Object keyValueEntry : keyValueEntries) {
            Object[] castedEntry = (Object[])keyValueEntry;

            mSparseArray.put((Integer)castedEntry[0], (E)castedEntry[1]);
        }

    }
}
