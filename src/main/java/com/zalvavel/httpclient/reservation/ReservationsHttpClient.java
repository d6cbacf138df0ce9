package com.zalvavel.httpclient.reservation;

import com.zalvavel.httpclient.Credentials;
import com.zalvavel.httpclient.HttpClient;
import com.zalvavel.httpclient.HttpClientException;
import com.zalvavel.httpclient.ParameterValue;
import com.zalvavel.httpclient.Request;
import com.zalvavel.httpclient.RequestType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Perfecto Mobile's reservations HTTP client
 */
public class ReservationsHttpClient extends HttpClient {
	private static final String RESERVATION_ID_XPATH = "/response/reservationIds/reservationId";
	private static final String RESERVATION_LIST_XPATH = "/response/reservations/reservation";
	/**
	 * Typed Object, so it is appended through StringBuilder.append(Object).
	 */
	private static final Object COMMA = ",";
	/**
	 * reservationInfo keeps only keys starting with this prefix.
	 */
	private static final String RESERVATION_PREFIX = "reservation.";
	
	/**
     * Constructor
     * 
     * @param address			: base URL of the cloud
     * @param credentials		: credentials for the cloud
     */
	public ReservationsHttpClient(String address, Credentials credentials) {
		super(address, credentials);
	}

	/**
	 * Creates a reservation on devices that are specified using the resource-ids parameter.
	 * 
	 * @param resourceIds				    : device IDs
	 * @param startTime                     : reservation start UTC offset
	 * @param endTime                       : reservation end time UTC offset
	 * @param description                   : additional details about the reservation
	 * 
	 * @return list of reservationIds of created reservations IDs for each of the specified resourceIds
	 */
	public List<String> createReservations(List<String> resourceIds, long startTime, long endTime, String description) throws HttpClientException {


		final List<ParameterValue> parameters = initParameters();
		
		// resourceIds must not be null, because it is iterated. An empty list sends an empty
		// value.
		addParameter(parameters, ReservationParameter.RESOURCE_IDS, getResourceIdsValue(resourceIds));
		
		// The primitive times are boxed, so start and end are always sent; the description is sent
		// only when non-null.
		addReservationParameters(parameters, startTime, endTime, description);
		
		final Request request = new Request(RequestType.CREATE_RESERVATIONS, parameters);
		
		final List<String> reservations = sendListValuesRequest(request, RESERVATION_ID_XPATH);
		
		return reservations;
	}
	
	/**
	 * Updates an active reservation or if the reservation is free as admin and reserves it.
	 * 
	 * @param reservationId             : reservation ID
	 * @param startTime                 : reservation start UTC offset
	 * @param endTime                   : reservation end time UTC offset
	 * @param description the           : additional details about the reservation
	 * @return
	 */
	public String updateReservation(String reservationId, Long startTime, Long endTime, String description) throws HttpClientException{
		
		// Updates without admin rights.
		return updateReservation(reservationId, startTime, endTime, description, false);

	}

	/**
	 * Updates an active reservation or if the reservation is free as admin and reserves it.
	 * 
	 * @param reservationId             : reservation ID
	 * @param startTime                 : reservation start UTC offset
	 * @param endTime                   : reservation end time UTC offset
	 * @param description               : additional details about the reservation
	 * @param asAdmin		            : optional true | false the default is false set as true only if you are the an admin.
	 * @return
	 */
	public String updateReservation(String reservationId, Long startTime, Long endTime, String description, Boolean asAdmin) throws HttpClientException{
		
		final List<ParameterValue> parameters = initParameters();
		
		// asAdmin must not be null, since toString is called on it; the admin flag is always sent.
		parameters.add(new ParameterValue(ReservationParameter.ADMIN, asAdmin.toString()));
		
		// Null times or a null description are left out of the request.
		addReservationParameters(parameters, startTime, endTime, description);
		
		final Request request = new Request(RequestType.UPDATE_RESERVATION, reservationId, parameters);
		
		final Map<String,String> responseValues = sendValuesRequest(request, null);
		
		final String status = getStatus(responseValues);
		
		return status;
	}
	
	/**
	 * Get a list of the reservations reserved to the given user
	 * 
	 * @param userName
	 * @return List if maps. each element is map of the keys and values of single resevation.
	 */
	public List<Map<String, String>> getReservationsDetails(String userName) throws HttpClientException{
		
		final List<ParameterValue> parameters = initParameters();
		
		parameters.add(new ParameterValue(ReservationParameter.RESERVED_TO, userName));
		
		final Request request = new Request(RequestType.LIST_RESERVATIONS, parameters);

		// Raw maps are returned, not ReservationResult objects, and a null result is returned as
		// is.
		final List<Map<String,String>> responseValues = sendListMapValuesRequest(request, RESERVATION_LIST_XPATH, null);
		
		return responseValues;
		
	}

	/**
	 * Terminates a reservation before its end time.
	 * 
	 * @param reservationId             : reservation ID
	 *
	 * @return status: if succeeded the status is ok.
	 */
	public String deleteReservation(String reservationId) throws HttpClientException{
		
		// Deletes without admin rights and without the entire scope.
		return deleteReservation(reservationId, false, false);
	}
	
	/**
	 * @param reservationId             : reservation ID
	 * @param asAdmin					: lets admins terminate reservations.
	 * @param entire					: if asAdmin is set as true, set entire as true to terminate all reservation for the device
	 * otherwise, set it set as false.
	 *
	 * @return status: if succeeded the status is ok.
	 */
	public String deleteReservation(String reservationId, Boolean asAdmin, Boolean entire) throws HttpClientException{
		
		final List<ParameterValue> parameters = initParameters();
		
		// asAdmin and entire must both be non-null; toString and unboxing throw
		// NullPointerException otherwise.
		parameters.add(new ParameterValue(ReservationParameter.ADMIN, asAdmin.toString()));
		
		// The scope is sent only when entire is true; when false it is omitted rather than sent
		// with another value.
		if(entire){
			parameters.add(new ParameterValue(ReservationParameter.SCOPE, "entire"));
		}
		
		final Request request = new Request(RequestType.DELETE_RESERVATION, reservationId, parameters);
		
		final Map<String,String> responseValues = sendValuesRequest(request, null);
		
		final String status = getStatus(responseValues);
		
		return status;
	}

	/**
	 * Gets the information associated with the reservation.
	 * @param reservationId
	 * 
	 * @return							: Map describing the result
	 */
	public ReservationResult reservationInfo(String reservationId) throws HttpClientException {
		
		final List<ParameterValue> parameters = initParameters();
		
		final Request request = new Request(RequestType.RESERVATION_INFO, reservationId, parameters);
		
		final Map<String, String> responseValues = sendValuesRequest(request, null);
		
		// remove 'reservation.' prefix
		final Map<String, String> responseValuesWithShortKeys = new HashMap<String, String>();
		// responseValues must be non-null here. Keys without the prefix are dropped, and
		// "reservation.status" becomes "status".
		for (final String key : responseValues.keySet()) {
			if(key.startsWith(RESERVATION_PREFIX)){
				final String newKey = key.substring(RESERVATION_PREFIX.length());
				responseValuesWithShortKeys.put(newKey, responseValues.get(key));
			}
		}
		
		final ReservationResult reservationResult = new ReservationResult(responseValuesWithShortKeys);
		
		return reservationResult;
	}

	/**
	 * Get a list of reservations.
	 * @param resourceIds	
	 * @param startTime						
	 * @param endTime
	 * 
	 * @return list of ReservationResult objects.
	 */
    public List<ReservationResult> listReservations(List<String> resourceIds, Long startTime, Long endTime) throws HttpClientException	{
        
        final List<ParameterValue> parameters = initParameters();
        
        // Null resourceIds sends no resource filter; an empty list sends an empty value.
        if (resourceIds != null)	{
        	addParameter(parameters, ReservationParameter.RESOURCE_IDS, getResourceIdsValue(resourceIds));
        }
        
        // No description is passed, so only the non-null times are added.
        addReservationParameters(parameters, startTime, endTime, null);
        
        final Request request = new Request(RequestType.LIST_RESERVATIONS, parameters);
        
        final List<Map<String, String>> responseValues = sendListMapValuesRequest(request, RESERVATION_LIST_XPATH, null);

        // A null response list is returned as null, not as an empty list.
        if (responseValues == null)	{
            return null;
        }
		
		final List<ReservationResult> reservationResultList = new ArrayList<ReservationResult>(responseValues.size());
		
		for (Map<String, String> reservationMap : responseValues)	{
			
			final ReservationResult reservationResult = new ReservationResult(reservationMap);
			reservationResultList.add(reservationResult);
			
		}
		
		return reservationResultList;
    
    }
	
	/**
	 * Each value is added only when non-null, in the order start, end, description.
	 */
	private void addReservationParameters(List<ParameterValue> parameters,	Long startTime, Long endTime, String description) {
		if (startTime != null) {
			addParameter(parameters, ReservationParameter.START_TIME, Long.toString(startTime));
		}
		
		if (endTime != null) {
			addParameter(parameters, ReservationParameter.END_TIME, Long.toString(endTime));
		}
		
		if (description != null) {
			addParameter(parameters, ReservationParameter.DESCRIPTION, description);
		}
	}
	
	private String getResourceIdsValue(List<String> resourceIds) {
		final StringBuilder builder = new StringBuilder();
	
		for (String id : resourceIds) {
	
			// A comma goes before every ID except the first, so ["a","b","c"] gives "a,b,c" with
			// no leading or trailing comma.
			if (builder.length() != 0) {
				builder.append(COMMA);
			}
			
			builder.append(id);
		}
		return builder.toString();
	}

	@Override
	protected int getNLevelsToSkipInResult() {
		// Every response from this client skips exactly one level.
		return 1;
	}
}
