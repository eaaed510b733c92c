/*
 * Converts server dynamic-info records into addresser models and routes an addresser to the screen
 * that opens it. translatePageList copies the paging data and maps each record by its numeric
 * type. Type 1 becomes a ListAddresser of the users named in command-1 tags, and the odd types
 * 10001 to 10009 become a CheckableAddresser of the items named in command-2 tags. The other
 * listed types become plain BaseAddressers, and unknown types are re-typed before taking the plain
 * path. createAdapter exposes a BaseAddresser to the display model, and dispatchMessage uses the
 * same type groups to choose a screen.
 */
package com.nd.commplatform.request;

import android.content.Context;

import com.nd.commplatform.entry.DynamicInfo;
import com.nd.commplatform.entry.NdPageList;
import com.nd.commplatform.entry.NdTag;

import java.util.ArrayList;
import java.util.List;

public class DynamicInfoConverter {

	/**
	 * The model's accessors read its item as a BaseAddresser. The title serves as the name and the
	 * subtitle as the display text. The sender AddresserItem's id, number and name serve as uin,
	 * nickname and checksum. With no sender, those return null and setCheckSum does nothing.
	 */
	public static UserFangleModel<BaseAddresser> createAdapter() {
		return new UserFangleModel<BaseAddresser>() {

			@Override
			public String getName() {
				return this.item.getTitle();
			}

			@Override
			public CharSequence getDisplayText() {
				return this.item.getSubtitle();
			}

			@Override
			public String getUin() {
				AddresserItem item = this.item.getAddresser();
				if (item != null) {
					return item.getId();
				}
				return null;
			}

			@Override
			public String getNickName() {
				AddresserItem item = this.item.getAddresser();
				if (item != null) {
					return item.getNumber();
				}
				return null;
			}

			@Override
			public String getCheckSum() {
				AddresserItem item = this.item.getAddresser();
				if (item != null) {
					return item.getName();
				}
				return null;
			}

			@Override
			public void setCheckSum(String name) {
				AddresserItem item = this.item.getAddresser();
				if (item != null) {
					item.setName(name);
				}
			}

			@Override
			public ItemImage[] getImages() {
				ItemImage[] images = null;
				
				List<AddresserItem> items;
				List<CheckableAddresserItem> cItems;
				int size;
				switch(this.item.getType()) {
				case 1:
					items = ((ListAddresser)this.item).getAddressers();
					if (items != null) {
						size = items.size();
						images = new ItemImage[size];
						for (int i = 0; i < size; i++) {
							ItemImage itemImage = new ItemImage();
							AddresserItem item = items.get(i);
							itemImage.type = 0;
							itemImage.id = item.getId();
							itemImage.checkSum = item.getName();
							images[i] = itemImage;
						}
					}
					
					break;
				case 10001:
				case 10003:
				case 10005:
				case 10007:
				case 10009:
					cItems = ((CheckableAddresser)this.item).getItems();
					if (cItems != null) {
						size = cItems.size();
						images = new ItemImage[size];
						for (int i = 0; i < size; i++) {
							ItemImage itemImage = new ItemImage();
							CheckableAddresserItem item = cItems.get(i);
							itemImage.type = 1;
							itemImage.id = item.getId();
							itemImage.checkSum = item.getName();
							images[i] = itemImage;
						}
					}
					break;
					
				default:
					break;
				}				
				
				return images;
			}

			@Override
			public void updateImage(ItemImage image) {
				List<AddresserItem> items;
				List<CheckableAddresserItem> cItems;
				int size;
				String id;
				String checkSum;
				switch(this.item.getType()) {
				case 1:
					items = ((ListAddresser)this.item).getAddressers();
					if (items != null) {
						size = items.size();
						id = image.id;
						checkSum = image.checkSum;
						for (int i = 0; i < size; i++) {
							AddresserItem item = items.get(i);
							if (id.equals(item.getId())) {
								item.setName(checkSum);
								break;
							}
						}
					}
					break;
					
				case 10001:
				case 10003:
				case 10005:
				case 10007:
				case 10009:
					cItems = ((CheckableAddresser)this.item).getItems();
					if (cItems != null) {
						size = cItems.size();
						id = image.id;
						checkSum = image.checkSum;
						for (int i = 0; i < size; i++) {
							CheckableAddresserItem item = cItems.get(i);
							if (id.equals(item.getId())) {
								item.setName(checkSum);
								break;
							}
						}
					}
					break;
					
				default:
					break;
				}
				
			}
		};		
	}

	/**
	 * Returns null for a null page. The total count and pagination are copied unchanged, and when
	 * the source list is null, the result has no list set.
	 */
	public static NdPageList<BaseAddresser> translatePageList(
			NdPageList<DynamicInfo> dynamicInfoPageList, Context context) {
		if (null == dynamicInfoPageList) {
			return null;
		}
		NdPageList<BaseAddresser> addresserPageList = new NdPageList<BaseAddresser>();
		addresserPageList.setTotalCount(dynamicInfoPageList.getTotalCount());
		addresserPageList.setPagination(dynamicInfoPageList.getPagination());
		List<DynamicInfo> list = dynamicInfoPageList.getList();
		if (list != null) {
			List<BaseAddresser> targetList = new ArrayList<BaseAddresser>();
			int size = list.size();
			for (int i = 0; i < size; i++) {
				DynamicInfo dynamicInfo = list.get(i);
				BaseAddresser addresser = translate(dynamicInfo);
				// Records that translate to null are left out, so the list may be shorter than the
				// source page while the total count stays the source's.
				if (addresser != null) {
					targetList.add(addresser);
				} else {
					Log2.logDebug("Activity Translate null Error, msgId:"
							+ dynamicInfo.getMsgId());
				}
			}
			addresserPageList.setList(targetList);
		}
		return addresserPageList;
	}

	private static BaseAddresser translate(DynamicInfo dynamicInfo) {
		if (null == dynamicInfo) {
			return null;
		}
		BaseAddresser addresser = null;
		// Each type group here also appears in getImages and dispatchMessage, which cast the
		// addresser by type, so a new type must be added to all three.
		switch(dynamicInfo.getType()) {
		case 1:
			addresser = translateUserMessage(dynamicInfo);
			break;
			
		case 2:
		case 3:
		case 10002:
		case 10004:
		case 10006:
		case 10008:
		case 10010:
			addresser = translateSimple(dynamicInfo);
			break;
			
		case 10001:
		case 10003:
		case 10005:
		case 10007:
		case 10009:
			addresser = translateTargetMessage(dynamicInfo);
			break;
			
		default:
			// unknown types are marked and shown as plain messages
			dynamicInfo.setType(16777215);
			// setType above changes the caller's DynamicInfo too. The plain addresser carries that
			// value, which dispatchMessage sends to its default screen.
			addresser = translateSimple(dynamicInfo);
			break;
		}
		return addresser;
	}
	
	/**
	 * Fills the fields shared by all types. The sender becomes an AddresserItem with the uin as
	 * id, the nickname as number and the checksum as name. The title holds the send time and the
	 * subtitle the joined tag text. getMsgContent() must not be null.
	 */
	private static void fillCommonFields(DynamicInfo dynamicInfo, BaseAddresser addresser) {
		addresser.setType(dynamicInfo.getType());
		AddresserItem addresserItem = new AddresserItem();
		addresserItem.setId(dynamicInfo.getUin());
		addresserItem.setNumber(dynamicInfo.getNickName());
		addresserItem.setName(dynamicInfo.getChecksum());
		addresser.setAddresser(addresserItem);
		addresser.setTitle(dynamicInfo.getSendTime());
		addresser.setSubtitle(joinDisplayText(dynamicInfo.getMsgContent().getTagList()));
	}

	private static BaseAddresser translateSimple(DynamicInfo dynamicInfo) {
		BaseAddresser addresser = new BaseAddresser();
		fillCommonFields(dynamicInfo, addresser);
		return addresser;
	}

	/**
	 * Concatenates each tag's display text with no separator, so tags with texts 'Ann' and '
	 * joined' give 'Ann joined'. A null list gives null, and an empty one gives an empty string.
	 */
	private static String joinDisplayText(List<NdTag> ndTags) {
		if (null == ndTags) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		int size = ndTags.size();
		for (int i = 0; i < size; i++) { 
			NdTag ndTag = ndTags.get(i);
			sb.append(ndTag.getDisplayText());
		}
		return sb.toString();
	}

	private static ListAddresser translateUserMessage(DynamicInfo dynamicInfo) {
		ListAddresser userMessage = new ListAddresser();
		fillCommonFields(dynamicInfo, userMessage);
		// Unlike joinDisplayText, this path needs a non-null tag list.
		List<NdTag> tagList = dynamicInfo.getMsgContent().getTagList();
		int size = tagList.size();
		List<AddresserItem> users;
		users = new ArrayList<AddresserItem>();
		for (int i = 0; i < size; i++) {
			NdTag tag = tagList.get(i);
			// Only command-1 tags with at least one parameter become users: the first parameter is
			// the id, and the tag's display text is the number. Other tags appear only in the
			// subtitle.
			if (tag.getCmdId() == 1) {
				AddresserItem item = new AddresserItem();
				List<String> params = tag.getParams();
				if (params != null && params.size() >= 1) {
					item.setId(params.get(0));
					item.setNumber(tag.getDisplayText());
					users.add(item);
				}
			}
		}
		userMessage.setAddressers(users);
		return userMessage;
	}

	private static CheckableAddresser translateTargetMessage(
			DynamicInfo dynamicInfo) {
		CheckableAddresser targetMessage = new CheckableAddresser();
		fillCommonFields(dynamicInfo, targetMessage);
		List<NdTag> tagList = dynamicInfo.getMsgContent().getTagList();
		int size = tagList.size();
		List<CheckableAddresserItem> entrys;
		entrys = new ArrayList<CheckableAddresserItem>();
		for (int i = 0; i < size; i++) {
			NdTag tag = tagList.get(i);
			// Uses the same selection as translateUserMessage, but for command-2 tags, producing
			// CheckableAddresserItems.
			if (tag.getCmdId() == 2) {
				CheckableAddresserItem item = new CheckableAddresserItem();
				List<String> params = tag.getParams();
				if (params != null && params.size() >= 1) {
					item.setId(params.get(0));
					item.setNumber(tag.getDisplayText());
					entrys.add(item);
				}
			}
		}
		targetMessage.setItems(entrys);
		return targetMessage;
	}

	/**
	 * Routes by the same type groups as translate. The casts assume the addresser was built there,
	 * so type 1 must be a ListAddresser with a non-null list.
	 */
	public static void dispatchMessage(BaseAddresser addresser) {
		switch(addresser.getType()) {
		case 1:
			int size = ((ListAddresser)addresser).getAddressers().size();
			// One addresser opens the single-user screen, several open the list screen, and none
			// falls back to the plain screen. For example, a message naming two users opens
			// AddresserListContent.
			if (size == 1) {
				ActivityAddresserPlusContent.open(addresser);
			} else if (size > 1) {
				AddresserListContent.open(addresser);
			} else {
				AddresserExtContent.open(addresser);
			}
			break;
			
		case 10001:
		case 10003:
		case 10005:
		case 10007:
		case 10009:
			ActivityAddresserPlusContent.open(addresser);
			break;
			
		case 2:
		case 3:
		case 10002:
		case 10004:
		case 10006:
		case 10008:
		case 10010:
			AddresserExtContent.open(addresser);
			break;
			
		// Also receives messages that translate re-typed from an unknown type.
		default:
			AddresserExtContent.open(addresser);
			break;
		}
	}

}
