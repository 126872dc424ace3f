package quabedex.base;

import com.google.gson.reflect.TypeToken;

import de.jalvivan.q.capi.model.UploadEntry;

import java.util.List;

/**
 * Helper class, to get the class type of list<UploadEntry> for java generics.
 */
final class UploadEntryListType extends TypeToken<List<UploadEntry>>
{
    /**
     * Subclassing TypeToken records List<UploadEntry> so Gson can deserialize the list with its
     * element type.
     */
    UploadEntryListType(CapiStorage capiStorage)
    {
        super();
    }
}
