/*
 * Turns the server's JSON payloads, where most records are positional arrays rather than keyed
 * objects, into the app's model objects: itineraries, contracts, operations, spare parts, files,
 * custom info, statuses, users and route polylines. parseItineraryListJSONArray drives the main
 * path by calling parseContractListJSONArray for each itinerary, which in turn calls the
 * operation, spare-part and custom-info parsers for each contract. parseItineraryDetailJSONArray
 * runs afterwards and attaches route points to an itinerary and to the contracts it already holds.
 * Each parser catches JSONException itself and keeps whatever it built before the failure, so
 * callers get a shorter result rather than an exception.
 */
package cz.solledor.mobile.itinerary.util;

import com.google.android.m4b.maps.model.LatLng;

import cz.solledor.mobile.itinerary.model.Contract;
import cz.solledor.mobile.itinerary.model.ContractFile;
import cz.solledor.mobile.itinerary.model.CustomInfo;
import cz.solledor.mobile.itinerary.model.Itinerary;
import cz.solledor.mobile.itinerary.model.Operation;
import cz.solledor.mobile.itinerary.model.SparePart;
import cz.solledor.mobile.itinerary.model.SparePartFlag;
import cz.solledor.mobile.itinerary.model.Status;
import cz.solledor.mobile.itinerary.model.SubStatus;
import cz.solledor.mobile.itinerary.model.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import nil.json.JSONArray;
import nil.json.JSONException;
import nil.json.JSONObject;

/**
 * Holds only static methods and is declared abstract, so it is used without an instance.
 */
public abstract class ParserUtil {
	
    
    /**
     * Reads each contract from an inner array by fixed index, and the indexes are not in field
     * order (planned time is at 26, client name at 31). A change in the server layout must
     * therefore be mirrored here index by index. The itinerary id is not in the row; it is stamped
     * from the argument.
     */
    public static ArrayList<Contract> parseContractListJSONArray(JSONArray jsonArray, int itineraryId) {
        
        ArrayList<Contract> contractArrayList = new ArrayList<Contract>();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                Contract contract = new Contract();
                
                JSONArray array = jsonArray.getJSONArray(i);
                contract.setId(array.getInt(0));
                contract.setLat(array.getFloat(1));
                contract.setLng(array.getFloat(2));
                contract.setClientAddress(array.getString(3));
                contract.setPlannedTime(array.getInt(26));
                contract.setTimeFrom(array.getInt(4));
                contract.setTimeTo(array.getInt(5));
                contract.setContract(array.getString(6));
                contract.setClientName(array.getString(31));
                contract.setPhoneNumber(array.getString(7));
                contract.setNote(array.getString(8));
                contract.setStatus(array.getInt(11));
                contract.setSubStatusId(array.getInt(32));
                contract.setHasSignature(array.getInt(12) == 1);
                contract.setHasFiles(array.getInt(13) == 1);
                contract.setContractName(array.getString(14));
                contract.setItiContractPlaceId(array.getString(15));
                contract.setItiContractServiceCase(array.getString(36));
                contract.setDispatcherNote(array.getString(16));
                contract.setMaterialID(array.getString(17));
                contract.setSerialNumber(array.getString(18));
                contract.setBarCode(array.getString(30));
                contract.setNextInfo(array.getString(19));
                contract.setComment(array.getString(20));
                contract.setResponsiblePersonName(array.getString(21));
                contract.setResponsiblePersonContact(array.getString(22));
                contract.setGpsUnitId(array.getInt(25));
                contract.setTechnicianComment(array.getString(27));
                contract.setDeviceType(array.getString(28));
                contract.setPriority(array.getInt(29));
                // Index 38 is optional and is read only when the row has at least 39 elements;
                // otherwise the background colour keeps the Contract default.
                if(array.length()-1>=38) {
                    contract.setBackgroundColor(array.getString(38));
                }
                // Index 37 holds the extra phone numbers, and each element is added through
                // toString, so non-string entries are stored in their text form.
                JSONArray numberArray = array.getJSONArray(37);
                if (numberArray != null) {
                    int numberLength = numberArray.length();
                    for (int j = 0; j < numberLength; j++) {
                        contract.addPhoneNumber(numberArray.get(j).toString());
                    }
                }

                // Nested lists at 23, 24 and 34 go to the sibling parsers, which catch their own
                // JSONException, so a malformed nested list gives a shorter list without aborting
                // this contract.
                contract.setOperationList(parseOperationList(array.getJSONArray(23)));
                contract.setSparePartList(parseContractSparePartList(array.getJSONArray(24)));
                contract.setItineraryId(itineraryId);
                contract.setOnRide(array.getInt(33) == 1 ? true : false);
                contract.setCustomInfoList(parseCustomInfoList(array.getJSONArray(34)));
                contract.setFlag(array.getInt(35));
               	// Only contracts whose status is at most 9 or exactly 12 are returned; a contract
               	// with status 10 or 11 is parsed in full and then dropped. A JSONException on any
               	// row ends the loop, so the rows after it are lost as well.
               	if(contract.getStatus() <= 9 || contract.getStatus() == 12) {
                   	contractArrayList.add(contract);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return contractArrayList;
    }
    
    /**
     * Builds the spare parts attached to a contract. The type is always 1 here; it is the ninth
     * constructor argument, which parseSparePartList fills from the row. The next two arguments
     * are fixed at 0 and the empty string.
     */
    public static ArrayList<SparePart> parseContractSparePartList(JSONArray jSONArray) {

		ArrayList<SparePart> sparePartList = new ArrayList<SparePart>();
		try {
			for (int i = 0; i < jSONArray.length(); i++) {
				
				JSONArray array = jSONArray.getJSONArray(i);

				SparePart sparePart = new SparePart(array.getInt(0), array.getInt(3), array.getString(1), array.getString(4), 
						array.getFloat(2), array.getInt(5), array.getString(6), array.getString(7), 1, 0, "", array.getInt(8));
				sparePartList.add(sparePart);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Parts with a positive quantity come first, and each group is ordered by name ignoring
		// case; (Bolt, 0), (nut, 2), (Axle, 1) sorts to Axle, nut, Bolt.
		Collections.sort(sparePartList, new Comparator<SparePart>(){
			@Override
			public int compare(SparePart sp1, SparePart sp2) {
				if(sp1.getQuantity() > 0 && sp2.getQuantity() > 0) {
					return sp1.getName().compareToIgnoreCase(sp2.getName());
				}
				else if(sp1.getQuantity() > 0) return -1;
				else if(sp2.getQuantity() > 0) return 1;
				
				return  sp1.getName().compareToIgnoreCase(sp2.getName());
			}
		});
		return sparePartList;
	
	}
    
    /**
     * Each row is a two-element array, passed to CustomInfo in order, index 0 then index 1.
     */
    public static ArrayList<CustomInfo> parseCustomInfoList(JSONArray jsonArray) {
    	 ArrayList<CustomInfo> customInfoList = new ArrayList<CustomInfo>();
         try {
             for (int i = 0; i < jsonArray.length(); i++) {
                 JSONArray array = jsonArray.getJSONArray(i);
                 CustomInfo customInfo = new CustomInfo(array.getString(0), array.getString(1));
                 customInfoList.add(customInfo);
             }
         } catch (JSONException e) {
             e.printStackTrace();
         }
         
         return customInfoList;
    }

	/**
	 * Maps each row [id, name, mime, time, status, extension] to a ContractFile, keeping the
	 * server's order.
	 */
	public static ArrayList<ContractFile> parseFileList(JSONArray jsonArray) {
		
	    ArrayList<ContractFile> contractFileArrayList = new ArrayList<ContractFile>();
	    try {
	        for (int i = 0; i < jsonArray.length(); i++) {
	            ContractFile contractFile = new ContractFile();
	            
	            JSONArray array = jsonArray.getJSONArray(i);
	            contractFile.setId(array.getInt(0));
	            contractFile.setName(array.getString(1));
	            contractFile.setMime(array.getString(2));
	            contractFile.setTime(array.getInt(3));
	            contractFile.setStatus(array.getInt(4));
	            contractFile.setExtension(array.getString(5));
	            
	            contractFileArrayList.add(contractFile);
	        }
	    } catch (JSONException e) {
	        e.printStackTrace();
	    }
	    
	    return contractFileArrayList;
	}

	/**
	 * Attaches route polylines to an itinerary whose contract list is already filled, so it must
	 * run after the contracts are set, for example by parseItineraryListJSONArray. Each row is
	 * [contractId, routeJson], where routeJson is a string holding a JSON array of points.
	 */
	public static void parseItineraryDetailJSONArray(JSONArray jsonArray, Itinerary itinerary) {

		ArrayList<Contract> contractArrayList = itinerary.getContractArrayList();
		try {
			for (int i = 0; i < jsonArray.length(); i++) {
				
				JSONArray array = jsonArray.getJSONArray(i);
				
				// id 0 denotes the route of the whole itinerary
				int contractId = array.getInt(0);
				
				// The route arrives as JSON text rather than a nested array, so it is parsed a
				// second time. A malformed string throws JSONException, which ends the whole
				// method and keeps the routes assigned so far.
				JSONArray routeArray = new JSONArray(array.getString(1));

				for (int j = 0; j < contractArrayList.size(); j++) {
					
					// For id 0 the condition holds on every pass of the contract loop, so the same
					// polyline is built once per contract and assigned to the itinerary each time.
					// With an empty contract list, the itinerary route is left unset.
					if(contractId == contractArrayList.get(j).getId() || contractId == 0) {
						
						ArrayList<LatLng> latLngArrayList = new ArrayList<LatLng>();
						
						for (int k = 0; k < routeArray.length(); k++) {

							// route points are stored as [lng, lat]
							JSONArray routeLatLngArray = routeArray.getJSONArray(k);
							// A point [14.42, 50.08] becomes LatLng(50.08, 14.42).
							float lat = routeLatLngArray.getFloat(1);
							float lng = routeLatLngArray.getFloat(0);
							LatLng latLng = new LatLng(lat, lng);
							latLngArrayList.add(latLng);
							
						}
						if(contractId == 0) {
							itinerary.setLatLngArrayList(latLngArrayList);
						}
						else {
							contractArrayList.get(j).setLatLngArrayList(latLngArrayList);
						}
						
					}	
					
				}
				
				

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

    /**
     * Each row is [id, startTime, totalDuration, totalDistance, contracts, branchLat, branchLng,
     * status, title].
     */
    public static ArrayList<Itinerary> parseItineraryListJSONArray(JSONArray jsonArray) {
        
        ArrayList<Itinerary> itineraryArrayList = new ArrayList<Itinerary>();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                Itinerary itinerary = new Itinerary();
                
                JSONArray array = jsonArray.getJSONArray(i);
                itinerary.setId(array.getInt(0));
                itinerary.setStartTime(array.getInt(1));
                itinerary.setTotalDuration(array.getInt(2));
                itinerary.setTotalDistance(array.getInt(3));
                // Relies on setId above having run first, because each parsed contract is stamped
                // with this itinerary's id.
                itinerary.setContractArrayList(parseContractListJSONArray(array.getJSONArray(4), itinerary.getId()));
                itinerary.setBranchLat(array.getFloat(5));
                itinerary.setBranchLng(array.getFloat(6));
                itinerary.setStatus(array.getInt(7));
                itinerary.setTitle(array.getString(8));
                
                itineraryArrayList.add(itinerary);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return itineraryArrayList;
    }
    
    /**
     * Row values go to the Operation constructor in index order 0 to 5, with indexes 2, 4 and 5
     * read as floats.
     */
    public static ArrayList<Operation> parseOperationList(JSONArray jSONArray) {

    	ArrayList<Operation> operationList = new ArrayList<Operation>();
		try {
			for (int i = 0; i < jSONArray.length(); i++) {
				
				JSONArray array = jSONArray.getJSONArray(i);

				Operation operation = new Operation(array.getInt(0), array.getString(1), array.getFloat(2), array.getString(3), array.getFloat(4), array.getFloat(5));
				operationList.add(operation);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return operationList;
	
	}
    
    
    /**
     * Unlike the other parsers, this one reads rows as keyed objects with "title" and "bit" rather
     * than as positional arrays.
     */
    public static ArrayList<SparePartFlag> parseSparePartFlagList(JSONArray jsonArray) {
        
        ArrayList<SparePartFlag> sparePartFlagArrayList = new ArrayList<SparePartFlag>();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
            	
            	JSONObject jsonObject = jsonArray.getJSONObject(i);
            	
            	sparePartFlagArrayList.add(new SparePartFlag(jsonObject.getString("title"), jsonObject.getInt("bit")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return sparePartFlagArrayList;
    }

	/**
	 * Builds catalogue spare parts. When onlyImportant is true, any row whose type at index 5 is
	 * not 1 is skipped before its other fields are read.
	 */
	public static ArrayList<SparePart> parseSparePartList(JSONArray jSONArray, boolean onlyImportant) {
		
		ArrayList<SparePart> sparePartList = new ArrayList<SparePart>();

		try {
			for (int i = 0; i < jSONArray.length(); i++) {
				
				JSONArray array = jSONArray.getJSONArray(i);
				
				int type = array.getInt(5);
				
				if(onlyImportant && type != 1) {
					continue;
				}
				
				// Index 8 is optional; the flag stays 0 unless the row has at least 9 elements.
				int flag = 0;
				if(array.length() > 8) {
					flag = array.getInt(8);
				}
				
				SparePart sparePart = new SparePart(array.getInt(0), 0, array.getString(1), "", array.getFloat(2), 
						0, array.getString(3), array.getString(4), type, array.getInt(6), array.getString(7), flag);
				sparePartList.add(sparePart);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// A higher type sorts first (sp2 minus sp1), so type 1 comes before type 0. Within one
		// type, positive quantities lead and names are compared ignoring case, as in
		// parseContractSparePartList.
		Collections.sort(sparePartList, new Comparator<SparePart>() {
			@Override
			public int compare(SparePart sp1, SparePart sp2) {
				if(sp1.getType() == sp2.getType()) {
					if(sp1.getQuantity() > 0 && sp2.getQuantity() > 0) {
						return sp1.getName().compareToIgnoreCase(sp2.getName());
					}
					else if(sp1.getQuantity() > 0) return -1;
					else if(sp2.getQuantity() > 0) return 1;
					
					return  sp1.getName().compareToIgnoreCase(sp2.getName());
				}
				else {
					return sp2.getType() - sp1.getType();
				}
			}
		});
		return sparePartList;
	}
    
    /**
     * A status row is [id, name] with an optional third element holding its sub-statuses; without
     * that element the status gets an empty list rather than null.
     */
    public static ArrayList<Status> parseStatusList(JSONArray jsonArray) {
        
        ArrayList<Status> statusArrayList = new ArrayList<Status>();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONArray array = jsonArray.getJSONArray(i);
                Status status = new Status(array.getInt(0), array.getString(1));
                
                ArrayList<SubStatus> subStatusArrayList = new ArrayList<SubStatus>();
                if(array.length() > 2) {
                	subStatusArrayList = parseSubstatusList(status, array.getJSONArray(2));
                }
                status.setSubStatusList(subStatusArrayList);
                statusArrayList.add(status);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return statusArrayList;
    }
    
    /**
     * Each SubStatus keeps a reference to the status passed in, and parseStatusList supplies that
     * status before setting this list on it.
     */
    public static ArrayList<SubStatus> parseSubstatusList(Status status, JSONArray jsonArray) {
        
		ArrayList<SubStatus> subStatusArrayList = new ArrayList<SubStatus>();
		try {
			for (int i = 0; i < jsonArray.length(); i++) {
				
				JSONArray array = jsonArray.getJSONArray(i);
				SubStatus subStatus = new SubStatus(array.getInt(0), array.getString(1), status);
				subStatusArrayList.add(subStatus);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return subStatusArrayList;
	}
    
    /**
     * Rows are [id, name] pairs.
     */
    public static ArrayList<User> parseUserList(JSONArray jsonArray) {
        
        ArrayList<User> userArrayList = new ArrayList<User>();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONArray array = jsonArray.getJSONArray(i);
                User user = new User(array.getInt(0), array.getString(1));
                userArrayList.add(user);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return userArrayList;
    }
    
    
}
