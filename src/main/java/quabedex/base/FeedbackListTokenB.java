/*
 * A second Gson TypeToken for List<Feedback>, with the same type as FeedbackListTokenA, for
 * deserializing feedback JSON.
 */
package quabedex.base;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import quabedex.base.json.model.Feedback;

final class FeedbackListTokenB extends TypeToken<List<Feedback>> {

    FeedbackListTokenB(final FeedbackStore object) {

    }

}
