/*
 * Captures List<Feedback> as a Gson TypeToken so that feedback JSON can be deserialized into a
 * typed list.
 */
package quabedex.base;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import quabedex.base.json.model.Feedback;

final class FeedbackListTokenA extends TypeToken<List<Feedback>> {

    FeedbackListTokenA(final FeedbackStore object) {

    }

}
