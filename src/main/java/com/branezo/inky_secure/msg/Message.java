/*
 * Holds one mail message's client-side state and fills it from message-info JSON replies of the
 * interface service. updateFrom parses one such object into subject, addresses, bodies,
 * attachments, annotations, semantic extras, flags, relevance and date, and requestDetails asks
 * InkyInterfaceService for the parts. setAppContext must run before either, because resource
 * strings, the CSS resource and the service start all go through the shared static context. The
 * raw flags int backs the flag getters and setters, and refreshRelativeTime re-renders the
 * displayed age only once the expiry set by formatRelativeTime has passed. AddressInfo carries a
 * friendly name and address pair through Parcels and JSON.
 */
package com.branezo.inky_secure.msg;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.branezo.inky_secure.ActionAdapter;
import com.branezo.inky_secure.ServiceRequest;
import com.branezo.inky_secure.CountedText;
import com.branezo.inky_secure.FolderItem;
import com.branezo.inky_secure.FolderManager;
import com.branezo.inky_secure.InkyInterfaceService;
import com.branezo.inky_secure.R;
import com.branezo.inky_secure.UserProfile;
import com.branezo.inky_secure.calendar.Appointment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;

public class Message
{
		/**
		 * Identifier of this message; it is sent as the GUIDs extra in requestDetails and passed
		 * to each new Attachment and Appointment.
		 */
		int messageId = 0;
		public String senderName;
		String relativeTime;
		String formattedDate;
		public String recipient;
		public Appointment appointment;
		public String senderImageUrl;

		/**
		 * Raw status bits, replaced wholesale whenever a reply carries flags_raw and edited bit by
		 * bit by setFlagged and setSeenFlag.
		 */
		int flags;
		public boolean showReplyAll;
		public boolean detailsRequested;
		public boolean isLocal;
		public boolean isDraft;
		public String subject;
		public String htmlBody;
		public String plainTextBody=null;
		public String htmlSnippet;
		public com.branezo.inky_secure.ActionAdapter origin;
		String label;
		public com.branezo.inky_secure.msg.MessageSecurity smimeInfo;
		/**
		 * The raw score from the last reply; relevanceLevel below is the same score rounded up to
		 * a quarter step by setRelevance.
		 */
		double relevance;
		double relevanceLevel;
		int remoteContentStatus;
		public int rank;
		ArrayList<com.branezo.inky_secure.msg.Place> locations = new ArrayList<>();
		ArrayList<ContactInfo> shipments = new ArrayList<>();
		MessageHeader unsubscribeInfo;

		FlagEntry offerInfo;
		CategoryGroup suspiciousInfo = new CategoryGroup();
		ArrayList<String> tags = new ArrayList<> ();

		public ArrayList<com.branezo.inky_secure.msg.Message.AddressInfo> fromAddresses = new ArrayList<com.branezo.inky_secure.msg.Message.AddressInfo> ();
		public ArrayList<com.branezo.inky_secure.msg.Message.AddressInfo> senderAddresses = new ArrayList<com.branezo.inky_secure.msg.Message.AddressInfo> ();
		public ArrayList<com.branezo.inky_secure.msg.Message.AddressInfo> replyToAddresses = new ArrayList<com.branezo.inky_secure.msg.Message.AddressInfo> ();
		public ArrayList<com.branezo.inky_secure.msg.Message.AddressInfo> toAddresses = new ArrayList<com.branezo.inky_secure.msg.Message.AddressInfo> ();
		ArrayList<com.branezo.inky_secure.msg.Message.AddressInfo> ccAddresses = new ArrayList<com.branezo.inky_secure.msg.Message.AddressInfo> ();
		ArrayList<com.branezo.inky_secure.msg.Message.AddressInfo> bccAddresses = new ArrayList<com.branezo.inky_secure.msg.Message.AddressInfo> ();

		public ArrayList<com.branezo.inky_secure.CountedText> senderTagAnnotations = new ArrayList<>();
		public ArrayList<com.branezo.inky_secure.CountedText> tagAnnotations = new ArrayList<> ();

		/**
		 * Epoch milliseconds after which refreshRelativeTime re-renders relativeTime; it starts at
		 * 0, so the first refresh always formats.
		 */
		long relativeTimeExpiry;
		int internalDateSeconds;
		/**
		 * Keyed by file name, so a repeated name within a reply or across replies updates one
		 * entry; insertion order is kept for display order.
		 */
		LinkedHashMap<String, Attachment> attachments = new LinkedHashMap<>();
		private boolean hasAttachment;
		SharedLinks sharedLinks;
		public long timestamp;
		boolean fullyFetched;
		public boolean isPinned;

		public static void setAppContext(Context context_) {
				appContext = context_;
		}

		/**
		 * Shared by every instance for resource strings, the CSS resource and starting the
		 * service; it is null until setAppContext runs.
		 */
		static Context appContext;

		/**
		 * Used only to push relativeTimeExpiry forward by one minute or one hour.
		 */
		final static int MILLIS_PER_SECOND = 1000;
		final static int MILLIS_PER_MINUTE = MILLIS_PER_SECOND * 60;
		final static int MILLIS_PER_HOUR = MILLIS_PER_MINUTE * 60;
		static final int FLAG_BIT_1 = 1;
		static final int FLAG_BIT_2 = 2;
		static final int FLAG_BIT_4 = 4;
		static final int FLAG_BIT_8 = 8;
		static final int FLAG_BIT_16 = 16;
		static final int FLAG_BIT_32 = 32;
		static final int FLAG_BIT_64 = 64;
		static final int FLAG_BIT_128 = 128;
		static final int FLAG_BIT_256 = 256;
		static final int FLAG_BIT_512 = 512;

		Message(int guid_)
		{
				messageId = guid_;
		}

		/**
		 * Sets formattedDate to the full date and relativeTime to a short age, and chooses how
		 * soon the age must be re-rendered. A future date gives negative elapsed minutes and falls
		 * into the "now" case.
		 */
		private void formatRelativeTime(Calendar cSet)
		{
				Calendar cNow = Calendar.getInstance();

				long now = cNow.getTimeInMillis();

				Date dSet = cSet.getTime();

				SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy, h:mm:ss a");
				formattedDate = sdf.format(dSet);

				long elapsedTime = cNow.getTimeInMillis() - cSet.getTimeInMillis();

				long elapsedHours = TimeUnit.MILLISECONDS.toHours(elapsedTime);
				long elapsedMinutes = TimeUnit.MILLISECONDS.toMinutes(elapsedTime);

				// Starts at 100 so that a date older than last calendar year skips both day counts
				// below and ends in the MM/dd/yy branch.
				long days = 100;

				Integer year = cSet.get(Calendar.YEAR);
				int currentYear = cNow.get(Calendar.YEAR);
				Integer dayOfYear = cSet.get(Calendar.DAY_OF_YEAR);
				Integer currentDayOfYear = cNow.get(Calendar.DAY_OF_YEAR);

				// Same year gives a plain day-of-year difference. For the last-year case, a
				// message on Dec 30 of a non-leap year (day 364) seen on Jan 2 (day 2) gives 365 -
				// 364 + 2 = 3 days.
				if (year.compareTo(currentYear) == 0)
				{
						days = currentDayOfYear - dayOfYear;
				} else if (currentYear == ++year)
				{
						// message from last year: remaining days of that year plus days elapsed this year
						GregorianCalendar gc = new GregorianCalendar();
						days = (gc.isLeapYear(cSet.get(Calendar.YEAR)) ? 366 : 365) - dayOfYear + currentDayOfYear;
				}

				boolean processDate = false;

				// Ages of an hour or more only change text hourly, so this default expiry is kept
				// unless a minute-level branch below shortens it.
				relativeTimeExpiry = now + MILLIS_PER_HOUR;

				// Branches are tried in order. Example: 90 minutes elapsed gives elapsedHours 1
				// and "about 1 hour ago", while 150 minutes gives "2 hours ago".
				if (elapsedMinutes < 1)
				{
						relativeTime = "now";
						relativeTimeExpiry = now + MILLIS_PER_MINUTE;
				} else if (elapsedMinutes == 1)
				{
						relativeTime = "about a minute ago";
						relativeTimeExpiry = now + MILLIS_PER_MINUTE;
				} else if (elapsedMinutes < 60)
				{
						relativeTime = String.format("%d minutes ago", elapsedMinutes);
						relativeTimeExpiry = now + MILLIS_PER_MINUTE;
				} else if (elapsedHours == 1)
				{
						relativeTime = "about 1 hour ago";
				} else if (elapsedHours < 4)
				{
						relativeTime = String.format("%d hours ago", elapsedHours);
				} else if (elapsedHours < 24)
				{
						// From 4 to 23 hours, the clock time is shown only if the message is from
						// today. Otherwise, for example 22:00 yesterday seen at 03:00, days is 1
						// and the text becomes "yesterday".
						if (days == 0)
						{
								SimpleDateFormat sdfTime = new SimpleDateFormat("h:mm:ss a");
								relativeTime = sdfTime.format(dSet);
						} else
						{
								processDate = true;
						}
				} else
				{
						processDate = true;
				}

				// Calendar-day wording: 1 day gives "yesterday", 2 to 6 days give "N days ago",
				// and anything else, including the 100 sentinel, gives the numeric date.
				if (processDate)
				{
						if (days == 1)
						{
								relativeTime = "yesterday";
						} else if (days < 7)
						{
								relativeTime = String.format("%d days ago", days);
						} else
						{
								SimpleDateFormat sdfDate = new SimpleDateFormat("MM/dd/yy");
								relativeTime = sdfDate.format(dSet);
						}
				}
		}

		/**
		 * Starts the service once per flag cycle. detailsRequested blocks repeat calls until
		 * updateFrom resets it, and the flag is set even though the reply arrives later.
		 */
		public void requestDetails()
		{
				if (!detailsRequested)
				{
						Intent myIntent = new Intent(appContext, InkyInterfaceService.class);

						myIntent.putExtra("CoreRequestType", ServiceRequest.REQUEST_MESSAGE_INFO);
						myIntent.putExtra("GUIDs", Integer.toString(messageId));
						myIntent.putExtra("RequestParts", true);
						myIntent.putExtra("RequestSnippets", false);
						myIntent.putExtra("RequestHtmlSnippets", false);

						appContext.startService(myIntent);

						detailsRequested = true;
				}
		}

		/**
		 * Rounds up to the next quarter. For example, 0.6 gives 0.75 and 0.75 gives 1.0, while
		 * anything below 0.25, including negatives, gives 0.25.
		 */
		void setRelevance(double relevance_)
		{
				relevance = relevance_;
				if (relevance >= 0.75)
				{
						relevanceLevel = 1.0;
				} else
				{
						if (relevance >= 0.5)
						{
								relevanceLevel = 0.75;
						} else if (relevance >= 0.25)
						{
								relevanceLevel = 0.5;
						} else
						{
								relevanceLevel = 0.25;
						}
				}
		}

		/**
		 * Replaces the list contents. Each bad element is logged and skipped, so one broken entry
		 * does not stop the rest from loading.
		 */
		void fillAddressList(JSONArray header, ArrayList<com.branezo.inky_secure.msg.Message.AddressInfo> list)
		{
				list.clear();
				for (int i = 0; i < header.length(); i++)
				{
						try
						{
								JSONObject mailer = header.getJSONObject(i);
								// Entries missing either field are dropped rather than stored with
								// nulls.
								if (mailer != null && !mailer.isNull("friendlyName") && !mailer.isNull("address"))
								{
										list.add(new com.branezo.inky_secure.msg.Message.AddressInfo(mailer.getString("friendlyName"), mailer.getString("address")));
								}
						} catch (Exception e)
						{
								Log.e("Message::fillAddressInfo", "EXC at index: " + i + ", " + e.toString());
						}
				}
		}

		/**
		 * Merges one message-info object into this instance. Everything runs inside one try, so a
		 * missing required key, such as headers, stops parsing at that point and leaves the fields
		 * already set. Many sections clear or null their field only when their key is present, so
		 * earlier values survive replies that omit them.
		 */
		void updateFrom(JSONObject messageInfo, boolean sendPartsRequest, boolean setRequested)
		{
				// Precedence makes this fullyFetched || (sendPartsRequest && !setRequested). Once
				// a full parts reply has been seen, it stays true.
				fullyFetched = fullyFetched || sendPartsRequest && !setRequested;
				try
				{
						senderName = messageInfo.isNull("sender") ? appContext.getString(R.string.unknown_sender) : messageInfo.getString("sender");
						showReplyAll = !messageInfo.isNull("show_reply_all") && messageInfo.getBoolean("show_reply_all");

						// getJSONObject throws when headers is absent, which ends parsing here
						// after only sender and showReplyAll have been updated.
						JSONObject headers = messageInfo.getJSONObject("headers");

						// A null or blank subject, for example "   ", is shown as the no_subject
						// string.
						String subjectT = headers.isNull("subject") ? appContext.getString(R.string.no_subject) : headers.getString("subject");
						if (subjectT.trim().isEmpty())
						{
								subjectT = appContext.getString(R.string.no_subject);
						}
						subject = subjectT;

						if (sendPartsRequest)
						{
								// Re-arms requestDetails after a snippet-style update
								// (setRequested true) and marks the details as received otherwise.
								detailsRequested = !setRequested;

								if (!headers.isNull("from"))
								{
										fillAddressList(headers.getJSONArray("from"), fromAddresses);
								}
								if (!headers.isNull("sender"))
								{
										fillAddressList(headers.getJSONArray("sender"), senderAddresses);
								}
								if (!headers.isNull("replyto"))
								{
										fillAddressList(headers.getJSONArray("replyto"), replyToAddresses);
								}
								if (!headers.isNull("to"))
								{
										fillAddressList(headers.getJSONArray("to"), toAddresses);
								}
								if (!headers.isNull("cc"))
								{
										fillAddressList(headers.getJSONArray("cc"), ccAddresses);
								}
								if (!headers.isNull("bcc"))
								{
										fillAddressList(headers.getJSONArray("bcc"), bccAddresses);
								}

								if (!messageInfo.isNull("html"))
								{
										Resources curr_res = appContext.getResources();
										// The CSS resource is re-read on every update that carries
										// html. A read error is logged and whatever text was read
										// before it is used.
										InputStream is = curr_res.openRawResource(R.raw.inkorcss);
										InputStreamReader isr = new InputStreamReader(is);
										BufferedReader br = new BufferedReader(isr);
										String read;

										StringBuilder everything = new StringBuilder();
										try
										{
												while ((read = br.readLine()) != null)
												{
														everything.append(read);
														everything.append('\n');
												}
										} catch (IOException ioe)
										{
												Log.e("Message::updateFrom", "CSS Exception: " + ioe.toString());
										} finally
										{
												try
												{
														br.close();
												} catch (IOException ioe)
												{
														Log.e("Message::updateFrom", "CSS Exception: " + ioe.toString());
												}
										}

										String myCss = everything.toString();

										// Case-insensitively removes each ".sanitized-message-"
										// token up to and including the next whitespace character,
										// putting a single space in its place.
										String m = messageInfo.getString("html").replaceAll("(?i)\\.sanitized-message-[^\\s]*\\s", " ");
										// setRequested stores the HTML as htmlSnippet and its text
										// in plainTextBody, and leaves htmlBody as it was. Otherwise
										// the raw CSS resource goes in a style block ahead of the
										// message HTML.
										if (setRequested)
										{
												plainTextBody = Jsoup.parse(m).text();
												htmlSnippet = m;
										} else
										{
												htmlBody = "<style>" + myCss.toString() + "</style>" + m;
										}
								}
						}

						// Attachments are only added or updated here and never removed, so entries
						// from earlier replies remain.
						if (!messageInfo.isNull("attachments"))
						{
								JSONArray attachs = messageInfo.getJSONArray("attachments");
								for (int i = 0; i < attachs.length(); i++)
								{
										JSONObject attach = attachs.getJSONObject(i);

										String fileName = attach.getString("filename");
										// Entries whose filename is the text "null" are skipped.
										if (fileName != null && !fileName.equals("null"))
										{
												int partNum = attach.getInt("part_number");
												int attSize = attach.getInt("size");
												String mType = attach.getString("mime_type");
												String submType = attach.getString("mime_subtype");
												boolean isCached = !attach.isNull("cached") && attach.getBoolean("cached");

												Attachment attachment;

												// A new entry records its position i in this reply.
												// An existing entry keeps its first index and only
												// has its size refreshed.
												if (!attachments.containsKey(fileName))
												{
														attachment = new Attachment(messageId, i, fileName, attSize, mType, submType);
														attachments.put(fileName, attachment);
												} else
												{
														attachment = attachments.get(fileName);
														attachment.size = attSize;
												}

												attachment.status = partNum;
												// Whether the part is cached decides if the
												// attachment can be opened directly or must be
												// fetched first.
												if (isCached)
												{
														attachment.adapter = AttachmentState.READY_TO_VIEW;
												} else
												{
														attachment.adapter = AttachmentState.READY_TO_GET;
												}
										}
								}
						}

						if (!messageInfo.isNull("smime"))
						{
								smimeInfo = new com.branezo.inky_secure.msg.MessageSecurity(messageInfo.getJSONObject("smime"));
						}

						// Both annotation lists are rebuilt only when their key is present; a
						// reply without the key keeps the old list.
						if (!messageInfo.isNull("message_tag_annotations"))
						{
								JSONArray tagAnnotations_ = messageInfo.getJSONArray("message_tag_annotations");

								tagAnnotations.clear();

								for (int i = 0; i < tagAnnotations_.length(); i++)
								{
										JSONObject tagExt = tagAnnotations_.getJSONObject(i);
										if (tagExt != null)
										{
												tagAnnotations.add(new CountedText(tagExt));
										}
								}
						}

						if (!messageInfo.isNull("sender_tag_annotations"))
						{
								JSONArray senderTagAnnotations_ = messageInfo.getJSONArray("sender_tag_annotations");

								senderTagAnnotations.clear();

								for (int i = 0; i < senderTagAnnotations_.length(); i++)
								{
										JSONObject senderTagExt = senderTagAnnotations_.getJSONObject(i);
										if (senderTagExt != null)
										{
												senderTagAnnotations.add(new CountedText(senderTagExt));
										}
								}
						}

						// Unlike most fields, a missing value is replaced with the literal "(No
						// Recipient)" and not with a resource string.
						recipient = messageInfo.isNull("recipient") ? "(No Recipient)" : messageInfo.getString("recipient");
						hasAttachment = (!messageInfo.isNull("has_attachment") && messageInfo.getBoolean("has_attachment"));

						// When present, this overwrites any local setFlagged or setSeenFlag
						// changes made since the last reply.
						if (!messageInfo.isNull("flags_raw"))
						{
								flags = messageInfo.getInt("flags_raw");
						}

						// Tags are cleared on every update, so a reply without tags empties the
						// list. Each name gets a "#" prefix.
						tags.clear();
						if (!messageInfo.isNull("tags"))
						{
								JSONArray message_tags = messageInfo.getJSONArray("tags");
								for (int i = 0; i < message_tags.length(); i++)
								{
										JSONObject tag = message_tags.getJSONObject(i);
										tags.add("#" + tag.getString("name"));
								}
						}

						// An explicit origin object takes priority. Otherwise origin_index selects
						// a provider, and an index at or past the provider count leaves origin
						// unchanged.
						if (!messageInfo.isNull("origin"))
						{
								JSONObject messageOrigin = messageInfo.getJSONObject("origin");
								origin = new ActionAdapter(messageOrigin.getString("protocol"), messageOrigin.getString("account_uid"), messageOrigin.getString("folder"), "0");
						} else if (!messageInfo.isNull("origin_index"))
						{
								int originIndex = messageInfo.getInt("origin_index");
								if (originIndex < UserProfile.providers.size())
								{
										origin = UserProfile.providers.get(originIndex);
								}
						}

						if (!messageInfo.isNull("remote_content_status"))
						{
								remoteContentStatus = messageInfo.getInt("remote_content_status");
						}

						if (!messageInfo.isNull("semantics"))
						{
								JSONObject semantics = messageInfo.getJSONObject("semantics");

								if (!semantics.isNull("address_info"))
								{
										JSONArray addressInfo = semantics.getJSONArray("address_info");
										for (int i = 0; i < addressInfo.length(); i++)
										{
												// Places are matched to existing locations by
												// address text, so a repeated address updates that
												// Place in place instead of adding a duplicate.
												JSONObject place_ = addressInfo.getJSONObject(i);
												boolean foundPlace = false;
												Place place = new Place();
												if (!place_.isNull("address"))
												{
														for (Place iPlace : locations)
														{
																if (iPlace.name.equals(place_.getString("address")))
																{
																		place = iPlace;
																		foundPlace = true;
																		break;
																}
														}

														place.name = place_.getString("address");
												}
												if (!place_.isNull("maps_url"))
												{
														place.address = place_.getString("maps_url");
												}
												// A coordinate of exactly 0 is treated as absent and
												// keeps the earlier value.
												if (!place_.isNull("lat") && place_.getDouble("lat") != 0)
												{
														place.latitude = place_.getDouble("lat");
												}
												if (!place_.isNull("lng") && place_.getDouble("lng") != 0)
												{
														place.longitude = place_.getDouble("lng");
												}

												if (!foundPlace)
												{
														locations.add(place);
												}
										}
								}

								// unsubscribeInfo is reset to null only when semantics is present
								// without unsubscribe_info. If semantics is missing altogether,
								// the old value stays.
								if (!semantics.isNull("unsubscribe_info"))
								{
										JSONObject unsubscribeInfo_ = semantics.getJSONObject("unsubscribe_info");

										ArrayList<String> list = null;

										if (!unsubscribeInfo_.isNull("mailto_to"))
										{
												JSONArray mailtoTo = unsubscribeInfo_.getJSONArray("mailto_to");
												list = new ArrayList<>(mailtoTo.length());

												for (int i = 0; i < mailtoTo.length(); i++)
												{
														list.add(mailtoTo.getString(i));
												}
										}

										String body = unsubscribeInfo_.isNull("mailto_body") ? null : unsubscribeInfo_.getString("mailto_body");

										// This local subject shadows the message's subject field
										// and only feeds the MessageHeader.
										String subject = unsubscribeInfo_.isNull("mailto_subject") ? null : unsubscribeInfo_.getString("mailto_subject");

										String url = unsubscribeInfo_.isNull("URL") ? null : unsubscribeInfo_.getString("URL");

										unsubscribeInfo = new com.branezo.inky_secure.msg.MessageHeader(url, list, body, subject);
								} else
								{
										unsubscribeInfo = null;
								}

								if (!semantics.isNull("suspicious_info"))
								{
										suspiciousInfo.categories.clear();

										JSONArray suspiciousInfoArray = semantics.getJSONArray("suspicious_info");

										// The name holds the whole suspicious_info array as JSON
										// text, and each element becomes one Category built from
										// its reason and data list.
										suspiciousInfo.name = suspiciousInfoArray.toString();

										for (int i = 0; i < suspiciousInfoArray.length(); i++)
										{
												JSONObject suspicious_info_category = suspiciousInfoArray.getJSONObject(i);

												com.branezo.inky_secure.msg.Category category = new com.branezo.inky_secure.msg.Category();

												category.name = suspicious_info_category.isNull("reason") ? null : suspicious_info_category.getString("reason");

												if (!suspicious_info_category.isNull("data"))
												{
														JSONArray categoryData = suspicious_info_category.getJSONArray("data");

														for (int j = 0; j < categoryData.length(); j++)
														{
																category.items.add(categoryData.getString(j));
														}
												}

												suspiciousInfo.categories.add(category);
										}
								}

								if (!semantics.isNull("offer_info"))
								{
										JSONObject offer_info = semantics.getJSONObject("offer_info");

										// offerInfo is built only when both end keys are present.
										// If offer_info exists but lacks them, the previous
										// offerInfo is kept.
										if (!offer_info.isNull("end_date") && !offer_info.isNull("end_date_in_past"))
										{
												offerInfo = new com.branezo.inky_secure.msg.FlagEntry();
												offerInfo.name = offer_info.getString("end_date");
												offerInfo.selected = offer_info.getBoolean("end_date_in_past");
										}
								} else
								{
										offerInfo = null;
								}

								if (!semantics.isNull("shipping_info"))
								{
										shipments.clear();

										JSONArray shippingData = semantics.getJSONArray("shipping_info");
										if (shippingData != null && shippingData.length() > 0)
										{
												for (int i = 0; i < shippingData.length(); i++)
												{
														JSONObject shippingItem = shippingData.getJSONObject(i);

														// ContactInfo fields are reused for shipment data:
														// name holds the tracking number, city the status,
														// street the delivery estimate, phone the tracking
														// URL and email the carrier.
														ContactInfo shipmentInfo = new ContactInfo();

														shipmentInfo.name = shippingItem.isNull("tracking_number") ? null : shippingItem.getString("tracking_number");
														// delivered true wins and shows the delivered
														// string; otherwise a missing status shows the
														// shipped string, and a present status is shown as
														// given.
														shipmentInfo.city = (!shippingItem.isNull("delivered") && shippingItem.getBoolean("delivered")) ? appContext.getString(R.string.delivered) : shippingItem.isNull("status") ? appContext.getString(R.string.shipped) : shippingItem.getString("status");

														if (!shippingItem.isNull("delivery_estimate"))
														{
																shipmentInfo.street = shippingItem.getString("delivery_estimate");
														}
														shipmentInfo.phone = shippingItem.isNull("tracking_url") ? null : shippingItem.getString("tracking_url");

														// shipper_name is preferred. Otherwise the carrier
														// name is used, followed by the English name in
														// parentheses when one exists, for example "X (Y)".
														if (!shippingItem.isNull("shipper_name"))
														{
																shipmentInfo.email = shippingItem.getString("shipper_name");
														} else if (!shippingItem.isNull("carrier_name"))
														{
																if (!shippingItem.isNull("carrier_english_name"))
																{
																		shipmentInfo.email = shippingItem.getString("carrier_name") + " (" + shippingItem.getString("carrier_english_name") + ")";
																} else
																{
																		shipmentInfo.email = shippingItem.getString("carrier_name");
																}
														}

														shipments.add(shipmentInfo);
												}
										}
								}
						}

						// A missing score counts as 0.0, which setRelevance turns into the lowest
						// level, 0.25.
						setRelevance(messageInfo.isNull("relevance") ? 0.0 : messageInfo.getDouble("relevance"));

						if (!messageInfo.isNull("sender_image"))
						{
								String imgUrl = messageInfo.getString("sender_image");
								// An empty URL keeps the previous image URL instead of clearing
								// it.
								if (!imgUrl.isEmpty())
								{
										senderImageUrl = imgUrl;
								}
						}

						// Only stores the date and asks for a refresh, which re-renders only if
						// the current relativeTimeExpiry has already passed.
						if (!messageInfo.isNull("internaldate_utc_seconds"))
						{
								internalDateSeconds = messageInfo.getInt("internaldate_utc_seconds");
								refreshRelativeTime();
						} else
						{
								relativeTime = appContext.getString(R.string.no_date);
								formattedDate = appContext.getString(R.string.no_date);
						}

						if (!messageInfo.isNull("appointment"))
						{
								// Has its own try, so a malformed appointment only nulls this
								// field and does not count as a failure of the whole update.
								try
								{
										appointment = new Appointment(messageInfo.getJSONObject("appointment"), messageId);
								} catch (Exception anme)
								{
										Log.e("Appointment", anme.toString());
										appointment = null;
								}
						} else
						{
								appointment = null;
						}
				} catch (
						Exception e)
				{
						// Any parse failure ends the update here and keeps the fields already
						// merged.
						Log.e("Message::updateFrom", e.toString());
				}
		}

		/**
		 * Sets or clears bit 4, the same bit that isFlagged reads.
		 */
		public void setFlagged(boolean state)
		{
				if (state)
				{
						flags |= FLAG_BIT_4;
				} else
				{
						flags &= ~FLAG_BIT_4;
				}
		}

		/**
		 * Sets or clears bit 2. isUnread treats a clear bit 2 as unread.
		 */
		public void setSeenFlag(boolean seen)
		{
				if (seen)
				{
						flags |= FLAG_BIT_2;
				} else
				{
						flags &= ~FLAG_BIT_2;
				}
		}

		/**
		 * Returns true only when the text was re-rendered, so callers can limit redraws. Before
		 * that, the int seconds value goes through AppHelper.toUnsignedLong and is multiplied by
		 * 1000L to give milliseconds.
		 */
		public boolean refreshRelativeTime()
		{
				boolean updated = false;

				Calendar cSet = Calendar.getInstance();

				if (cSet.getTimeInMillis() > relativeTimeExpiry)
				{
						cSet.setTimeInMillis(com.branezo.inky_secure.helper.AppHelper.toUnsignedLong(internalDateSeconds) * 1000L);
						formatRelativeTime(cSet);
						updated = true;
				}

				return updated;
		}

		public boolean isUnread()
		{
				return ((flags & FLAG_BIT_2) <= 0);
		}

		public boolean isFlagged()
		{
				return ((flags & FLAG_BIT_4) > 0);
		}

		public boolean isDraft()
		{
				return ((flags & FLAG_BIT_8) > 0);
		}

		public boolean hasAttachment()
		{
				return hasAttachment;
		}

		public boolean isDeleted()
		{
				return ((flags & FLAG_BIT_512) > 0);
		}

		public boolean isStarred()
		{
				return ((flags & FLAG_BIT_16) > 0);
		}

		public boolean isSpam()
		{
				return ((flags & FLAG_BIT_32) > 0);
		}

		public boolean isImportant()
		{
				return ((flags & FLAG_BIT_128) > 0);
		}

		public LinkedHashMap<String, Attachment> getAttachments()
		{
				return attachments;
		}

		/**
		 * Bit 64 answers first. When it is clear and the origin's account and folder are found,
		 * the result is that folder's collapsed value; otherwise it is false.
		 */
		public boolean isPinnedForOffline()
		{
				boolean pinned_ = ((flags & FLAG_BIT_64) > 0);

				if (!pinned_ && origin != null)
				{
						FolderManager folderManager = UserProfile.getAccounts().get(origin.accountUuid);
						if (folderManager != null)
						{
								FolderItem folderItem = folderManager.folders.get(origin.folder);
								if (folderItem != null)
								{
										return folderItem.collapsed;
								}
						}
				}

				return pinned_;
		}

		/**
		 * Logs and returns false when origin or its account id is null. Otherwise it returns the
		 * folder's syncEnabled value, or false when the folder is unknown.
		 */
		public boolean isOriginSyncEnabled()
		{
				if (origin == null)
				{
						Log.e("Null", "Origin");
				} else if (origin.accountUuid == null)
				{
						Log.e("Null", "Account UID");
				} else
				{
						FolderItem folderInfo = UserProfile.getFolder(origin.accountUuid, origin.folder);
						return (folderInfo != null) ? folderInfo.syncEnabled : false;
				}

				return false;
		}

		/**
		 * Lowercases each non-empty From address and returns true on the first one found in
		 * UserProfile.seenAddresses.
		 */
		public boolean hasVipSender()
		{
				for (com.branezo.inky_secure.msg.Message.AddressInfo fromInfo : fromAddresses)
				{
						if (fromInfo != null && fromInfo.address != null && !fromInfo.address.isEmpty())
						{
								String addr = fromInfo.address.toLowerCase();
								if (UserProfile.seenAddresses.contains(addr))
										return true;
						}
				}

				return false;
		}

		/**
		 * Links shared in the message; no reply field fills it yet, so it stays null.
		 */
		static class SharedLinks
		{
				ArrayList<String> links = new ArrayList<>();
		}

		/**
		 * Two nullable strings that travel between components as a Parcelable and are stored as
		 * JSON through toJson and readFromJson.
		 */
		public static class AddressInfo implements Parcelable
		{
				public static final Creator<com.branezo.inky_secure.msg.Message.AddressInfo> CREATOR = new Creator<com.branezo.inky_secure.msg.Message.AddressInfo>()
				{
						@Override
						public com.branezo.inky_secure.msg.Message.AddressInfo createFromParcel(Parcel in)
						{
								return new com.branezo.inky_secure.msg.Message.AddressInfo(in);
						}

						@Override
						public com.branezo.inky_secure.msg.Message.AddressInfo[] newArray(int size)
						{
								return new com.branezo.inky_secure.msg.Message.AddressInfo[size];
						}
				};
				public String friendlyName;
				public String address;

				public AddressInfo()
				{

				}

				/**
				 * Reads in the same order that writeToParcel writes, first friendlyName and then
				 * address. Changing one order without the other swaps the fields.
				 */
				protected AddressInfo(Parcel in)
				{
						friendlyName = in.readString();
						address = in.readString();
				}

				public AddressInfo(String friendly, String addr)
				{
						friendlyName = friendly;
						address = addr;
				}

				public AddressInfo(JSONObject mailerInfo) throws JSONException
				{
						readFromJson(mailerInfo);
				}

				public JSONObject toJson() throws JSONException
				{
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("friendlyName", friendlyName);
						jsonObject.put("address", address);
						return jsonObject;
				}

				/**
				 * A null object leaves both fields unchanged. Only the friendlyName and address
				 * keys that toJson writes are read back, plus the full_name fallback below.
				 */
				public void readFromJson(JSONObject mailerInfo) throws JSONException
				{
						if (mailerInfo != null)
						{
								// friendlyName falls back to full_name, and if both are missing it
								// becomes null.
								friendlyName = mailerInfo.isNull("friendlyName") ? (mailerInfo.isNull("full_name") ? null : mailerInfo.getString("full_name")) : mailerInfo.getString("friendlyName");

								address = mailerInfo.isNull("address") ? null : mailerInfo.getString("address");
						}
				}

				@Override
				public int describeContents()
				{
						return 0;
				}

				@Override
				public void writeToParcel(Parcel dest, int flags)
				{
						dest.writeString(friendlyName);
						dest.writeString(address);
				}

				/**
				 * Multi-line text with literal "null" for missing values and with angle brackets
				 * stripped from the address.
				 */
				@Override
				public String toString()
				{
						String result = "";

						result += "friendly: " + (friendlyName == null ? "null" : friendlyName) + "\n";
						result += "email: " + (address == null ? "null" : address.replace("<", "").replace(">", "")) + "\n";

						return result;
				}
		}
}
