package com.dorrivel.dorrivel.io;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Defines a contract between the Dorrivel content provider and its clients.
 * A contract defines the information that a client needs to access the
 * provider as one or more data tables. A contract is a public, non-extendable
 * (final) class that contains constants defining column names and URIs. A
 * well-written client depends only on the constants in the contract.
 */
public final class DorrivelContentURI {

	// This class cannot be instantiated
	private DorrivelContentURI() {}
	
	/** The authority for the content provider */
	public static final String AUTHORITY = "com.dorrivel.dorrivel.io";

	/**
	 * The WIMessage table contract inner class that defines contract for the
	 * dorrivel's message table.
	 */
	public static final class WIMessages implements BaseColumns{
		/**
		 * The content URI for this table.
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://"
			+ AUTHORITY + "/messages");

	}
	/**
	 * The WIMessage table contract inner class that defines contract for the
	 * dorrivel's message table.
	 */
	public static final class WIMessagesDesc implements BaseColumns{
		/**
		 * The content URI for this table.
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://"
			+ AUTHORITY + "/messages_desc");

	}
	
	/**
	 * The WIMessageWithoutEnterpriseInformation table contract inner class that defines contract for the
	 * dorrivel's message table.
	 */
	public static final class WIMessagesWithoutEnterpriseInfor implements BaseColumns{
		/**
		 * The content URI for this table.
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://"
			+ AUTHORITY + "/messagesWithoutEnterpriseInfor");

	}

	/**
	 * The Dorrivel Comment table contract inner class that defines contract for the
	 * Dorrivel's WIComment table.
	 */
	public static final class DorrivelComment implements BaseColumns {
		/**
		 * The content URI for this table.
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://"
			+ AUTHORITY + "/comment");
	}

	/**
	 * The Dorrivel Enterprise table contract inner class that defines contract for the
	 * Dorrivel's Enterprise table.
	 */
	public static final class DorrivelEnterpriseList implements BaseColumns {
		/**
		 * The content URI for this table.
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://"
			+ AUTHORITY + "/enterprise");
	}

	/**
	 * The Dorrivel tag table contract inner class that defines contract for the
	 * Dorrivel's WITag table.
	 */
	public static final class DorrivelEnterpriseTag implements BaseColumns {
		/**
		 * The content URI for this table.
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://"
			+ AUTHORITY + "/enterprise_tag");
	}

	/**
	 * The RelationEnterpriseTag table contract inner class that defines contract for the
	 * Dorrivel's RelationEnterpriseTag table.
	 */
	public static final class DorrivelRelationEnterpriseTag implements BaseColumns {
		/**
		 * The content URI for this table.
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://"
			+ AUTHORITY + "/relation_enterprise_tag");
	}
	
	/**
	 * The WIFavoriteMessage table contract inner class that defines contract for the
	 * dorrivel's favorite message table.
	 */
	public static final class WIFavoriteMessage implements BaseColumns {
		/**
		 * The content URI for this table.
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://"
			+ AUTHORITY + "/favorite");
	}
	
	/**
	 * The WISystemMessage table contract inner class that defines contract for the
	 * dorrivel's system message table.
	 */
	public static final class WISystemMessage implements BaseColumns {
		/**
		 * The content URI for this table.
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://"
			+ AUTHORITY + "/notice");
	}
	
	/**
	 * The WIImageServer table contract inner class that defines contract for the
	 * dorrivel's image server table.
	 */
	public static final class WIImageServer implements BaseColumns {
		/**
		 * The content URI for this table.
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://"
			+ AUTHORITY + "/imageserver");
	}
	
	/**
	 * The WIgateway table contract inner class that defines contract for the
	 * dorrivel's gateway table.
	 */
	public static final class WIGateway implements BaseColumns {
		/**
		 * The content URI for this table.
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/gateway");
	}
	
	/**
	 * The DorrivelCatalog table contract inner class that defines contract for the
	 * Dorrivel's category table.
	 */
	public static final class DorrivelCategory implements BaseColumns {
		/**
		 * The content URI for this table.
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://"
			+ AUTHORITY + "/category");
	}
	
	/**
	 * The Dorrivel Picture table contract inner class that defines contract for the
	 * Dorrivel's WIPicture table.
	 */
	public static final class DorrivelPicture implements BaseColumns {
		/**
		 * The content URI for this table.
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://"
			+ AUTHORITY + "/picture");
	}
}
