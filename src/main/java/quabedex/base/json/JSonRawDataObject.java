package quabedex.base.json;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.DataEntity;

/**
 * raw json form of variable values: {"rvars":[{"name":..,"value":..}, ...]}, written by the
 * WriteJsonToSurvey action and read by QJSONDataParser.importRemoteData
 */
public class JSonRawDataObject {

	public List<DataEntity> rvars = new LinkedList<>();
}
