/*
 * Holds one catalog item: its SKU, display name and whether it is managed.
 */
package milator.storage;

public class CatalogEntry {
	public enum Managed {
		MANAGED, UNMANAGED
	};

	public String sku;
	public String displayName;
	public Managed managed;
	
	public CatalogEntry(String sku, String displayName, Managed managed) {
		this.sku = sku;
		this.displayName = displayName;
		this.managed = managed;
	}
}
