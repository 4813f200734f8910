/*
 * Holds one recognized audio segment: its source file, its start and length in seconds, the
 * recognized text, its database row id and its position in the service's result list.
 */
package com.dortenia.avtools;

public class AsrResultItem {
    public int id;
    public String filename = "";
    public int index;
    public int start = 0;
    public int end = 0;
    public String text = "";
    public boolean processed = false;

    AsrResultItem() {

    }

    /**
     * end receives the segment length, not an end time; id stays 0 until the item is inserted.
     */
    AsrResultItem(int i, String file, int start, int end, String text) {
        this.index = i;
        this.filename = file;
        this.start = start;
        this.end = end;
        this.text = text;
        this.processed = false;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public void setEnd(int end) {
        this.end = end;
    }
}
