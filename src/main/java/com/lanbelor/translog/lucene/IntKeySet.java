/*
 * Maps int keys to values in two parallel arrays filled in insertion order, with each lookup a
 * linear scan over every used slot. Removal marks a slot instead of closing the gap, so addIndex
 * only grows and size() subtracts the removals. The arrays grow by a fixed step when full, and
 * iteration walks the value array skipping nulls.
 */
package com.lanbelor.translog.lucene;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;

public class IntKeySet<A> implements Iterable<A>{

    /**
     * Growth step for both arrays; the sized constructor does not store its argument here, so the
     * step stays 10 whatever size was asked for.
     */
    private int initSize = 10;
    private int[] keys;
    private  A[] values;
    private int addIndex = 0;
    private int removedCnt = 0;

    /**
     * constructor
     *
     * @param initSize initial size
     */
    public IntKeySet(int initSize) {
        keys = new int[initSize];
        values = (A[]) new Object[initSize];;
    }

    public IntKeySet() {
        keys = new int[initSize];
        values = (A[]) new Object[initSize];
    }


    /**
     * Updates the first live slot with the key and returns its index, or appends and returns add's
     * result, which is one past the new slot: on an empty set updOrAdd(7, x) returns 1.
     */
    public int updOrAdd(int key, A ob) {
        int i = indexForKey(key);
        if (i == -1) {
            return add(key, ob);
        } else {
            values[i] = ob;
        }
        return i;
    }

    /**
     * Appends without searching, so a repeated key gets a second live slot that lookups never
     * reach while the first one lives.
     */
    public int add(int key, A ob) {
        // Full arrays grow by initSize slots, for example from 10 to 20, and both are copied.
        if (addIndex >= keys.length) {
            int[] newKeys = new int[keys.length + initSize];
            System.arraycopy(keys, 0, newKeys, 0, keys.length);
            keys = newKeys;
            A[] newValues = (A[]) new Object[values.length + initSize];
            System.arraycopy(values, 0, newValues, 0, values.length);
            values = newValues;
        }
        keys[addIndex] = key;
        values[addIndex] = ob;

        addIndex++;
        return addIndex;
    }

    public A remove(int key) {
        return removeIndex(indexForKey(key));
    }

    public A removeIndex(int i) {
        A a = null;
        // A slot that is removed already is not counted again.
        if (i != -1 && !isRemovedSlot(i)) {
            a = values[i];
            values[i] = null;
            // Removed slots keep their place and are marked with key -1 and no value, which a
            // lookup of key -1 passes over; slots are never reused and addIndex never shrinks.
            keys[i] = -1;
            removedCnt++;
        }
        return a;
    }

    /**
     * A removed slot has key -1 and no value.
     */
    private boolean isRemovedSlot(int i) {
        return keys[i] == -1 && values[i] == null;
    }

    public A valueForKey(int key) {
        int i = indexForKey(key);
        if (i == -1) {
            return null;
        }
        return values[i];
    }

    public boolean containsKey(int key) {
        return indexForKey(key) != -1;
    }

    /**
     * Returns the first live slot holding key, or -1 when the loop reaches addIndex without a
     * match.
     */
    public int indexForKey(int key) {
       int i;

        for (i = 0; i < addIndex; i++) {
            if (keys[i] == key && !isRemovedSlot(i)) {
                break;
            }
        }

        if (i == addIndex) {
            return -1;
        }else{
            return i;
        }
    }

    public int size() {
        // Counts live entries; removedCnt counts every removal of a live slot, including removals
        // by index.
        return addIndex - removedCnt;
    }

    /**
     * Hands out the backing array itself, which is longer than addIndex and holds -1 in removed
     * slots and 0 in slots never used.
     */
    public int[] keys(){
        return keys;
    }

    /**
     * Values come in slot order and any null value is passed over, so a live entry added with null
     * is never returned.
     */
    public Iterator<A> interatorValues() {
      return new Iterator<A>() {
            int pointer = 0;
            int lastReturned = -1;
            @Override
            public boolean hasNext() {
                // removed slots at the start are passed over as well
                while (pointer < addIndex && values[pointer] == null) {
                    pointer++;
                }
                return (pointer < addIndex) ? true : false;
            }

            @Override
            public A next() {
                if (pointer > addIndex) {
                    return null;
                }
                A a =  values[pointer];
                lastReturned =pointer;
                pointer++;
                // Moves on to the next non-null value; slots at or past addIndex are never written
                // and hold null, so the array length bounds this scan.
                while( pointer < values.length && values[pointer] == null ){
                    pointer++;
                }
               return a;
            }

            @Override
            public void remove() {
                // If called before any next(), lastReturned is -1 and nothing is removed.
                removeIndex(lastReturned);
            }
        };
    }

    @Override
    public Iterator<A> iterator() {
        return interatorValues();
    }

    public static void main(String[] args) {
        IntKeySet<String> intList = new IntKeySet<String>(100);

        int loopCnt = 1000000;
        int []keys = new int[loopCnt];

        for(int i=0;i<loopCnt;i++) {
            // Keys fall in 0 to 99, so the set ends with at most 100 entries and each lookup scans
            // at most that many slots.
            keys[i] = new Random().nextInt(100);
        }

        long start = System.currentTimeMillis();
        for(int k:keys) {
            String value = intList.valueForKey(k);
            if (value == null) {
                intList.add(k, k + ".str");
            }
        }
        System.out.println("done in :"+(System.currentTimeMillis()-start)+", size :"+intList.size());

        start = System.currentTimeMillis();
        HashMap<String,String> map = new HashMap<String,String>();
        for(int k:keys) {
            String value = map.get(k+"");
            if (value == null) {
                map.put(k+"", k + ".str");
            }
        }
        System.out.println("done in :"+(System.currentTimeMillis()-start)+", size :"+map.size());
    }
}
