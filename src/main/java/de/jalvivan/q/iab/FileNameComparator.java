package de.jalvivan.q.iab;

import java.io.File;
import java.util.Comparator;

/**
 * Sorts files by name in descending order.
 */
public final class FileNameComparator implements Comparator<File>
{
    /**
     * The argument is not used.
     */
    public FileNameComparator(Object ignore)
    {
    }

    @Override
    public final int compare(File o1, File o2)
    {
        // Reversed arguments give descending order. The comparison is case-sensitive, so "a.txt"
        // sorts before "Z.txt". Files with the same name in different directories compare as
        // equal.
        return o2.getName().compareTo(o1.getName());
    }
}
