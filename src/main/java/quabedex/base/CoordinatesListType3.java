/*
 * Gson type token that captures List<Coordinates> for JSON parsing; the constructor ignores its
 * argument.
 */
package quabedex.base;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import quabedex.base.json.model.Coordinates;

final class CoordinatesListType3 extends TypeToken<List<Coordinates>>
   {

   CoordinatesListType3(AsciiConverter asciiConverter)
      {
      }
   }
