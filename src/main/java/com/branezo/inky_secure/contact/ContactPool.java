package com.branezo.inky_secure.contact;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.branezo.inky_secure.InkyInterfaceService;
import com.branezo.inky_secure.ServiceRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedHashMap;

/**
 * Static registry of VCards keyed two ways: by sortOrder, which serves as the CID, and by uuid.
 */
public class ContactPool {
	
	static private Hashtable<String, VCard> contactsByUuid = new Hashtable<String, VCard>();
	static private LinkedHashMap<Integer, VCard> contactsById = new LinkedHashMap<Integer, VCard>();
	
	/**
	 * Must be set through setContext before any request method runs, or startService is called on
	 * null.
	 */
	static private Context context;
	
	public static VCard getContact(int cid)
	{
		if(contactsById.containsKey(cid))
			return contactsById.get(cid);
		return null;
	}
	
	public static VCard getContactByUuid(String uuid)
	{
		if(contactsByUuid.containsKey(uuid))
			return contactsByUuid.get(uuid);
		return null;
	}
	
	//this will request contact headers from the core
	public static void requestContactHeaders ()
	{
		Intent coreRequest = new Intent(context, InkyInterfaceService.class);
		coreRequest.putExtra ("CoreRequestType", ServiceRequest.GET_CONTACT_HEADERS);
		context.startService(coreRequest);
	}
	
	//add a UUID reference to the ContactPool
	public static void setUuid (int cid, String uuid)
	{
		// The contact must already be added by CID; otherwise this only logs.
		VCard contact = contactsById.get (cid);
		
		if (contact == null)
			Log.e ("ContactPool::setUUID", "Contact invalid for CID: "+ cid);
		else
		{
			contact.uuid = uuid;
			contactsByUuid.put (uuid, contact);
		}
	}
	
	public static void setContext (Context _context)
	{
		context = _context;
	}
	
	//add a contact to ContactPool
	public static void addContact(VCard contact)
	{
		// A contact whose sortOrder is already present replaces the earlier one here, unless the
		// earlier one holds loaded details: then only its label is refreshed.
		VCard loadedContact = contactsById.get(contact.sortOrder);
		if (loadedContact != null && loadedContact.loaded) {
			loadedContact.label = contact.label;
			return;
		}
		contactsById.put(contact.sortOrder, contact);
	}
	
	//request complete information for the given contacts from the core
	public static void requestContactInfo(ArrayList<Integer> cids)
	{		
		Intent coreRequest = new Intent(context, InkyInterfaceService.class);
		coreRequest.putExtra ("CoreRequestType", ServiceRequest.GET_CONTACT_INFO);
		coreRequest.putIntegerArrayListExtra ("CIDs", cids); //cids is an ArrayList<Integer>
		context.startService(coreRequest);
	}
	
	//search through contactById to find a contact which has detail [url],
	//and return its id
	//	if a match is not found, return -1
	public static int findCidByDetail (String url)
	{
	    Collection<VCard> cards = contactsById.values();
	    
	    // Insertion order of the LinkedHashMap decides which card wins when several share the
	    // address.
	    for (VCard card : cards)
	    {
	    	for (VCardUrl cardurl : card.urls)
	    		if (cardurl.address.equals(url))
	    			return card.sortOrder;
	    }
	    
	    return -1;
	}
	
	public static void reset ()
	{
		// Fresh maps; context is kept.
		contactsById = new LinkedHashMap<Integer, VCard>();
		contactsByUuid = new Hashtable<String, VCard>();
	}
	
	public static void sendContactUpdate (int cid)
	{
		if (!contactsById.containsKey(cid))
			Log.e ("ContactPool::sendUpdateToCore", "Invalid contact CID: "+ cid);
		else
		{
			Intent coreRequest = new Intent(context, InkyInterfaceService.class);
			coreRequest.putExtra ("CoreRequestType", ServiceRequest.UPDATE_CONTACT_DETAILS);
			coreRequest.putExtra ("CID", cid);
			context.startService(coreRequest);
		}
	}
	
	public static ArrayList<Integer> getCidsByName (String name)
	{
		ArrayList<Integer> cids = null;
		
		// Probes only keys 1..size(), so it finds every match only when CIDs run from 1 without
		// gaps; e.g. keys 1,2,5 probe 1,2,3.
		for (int i=0; i<contactsById.size(); i++)
		{
			VCard contact = contactsById.get(i+1);
			
			if (contact != null && name.equals(contact.label))
			{
				if (cids == null)
					cids = new ArrayList<Integer>();
				
				cids.add(contact.sortOrder);
			}
		}
		
		// Null, not an empty list, when nothing matches; name must be non-null.
		return cids;
	}
	
}
