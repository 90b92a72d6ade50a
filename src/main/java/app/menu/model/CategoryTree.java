package app.menu.model;

import app.synevel.Synevel;
import app.util.StringUtil;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One node of the category tree. Children are keyed by name. A node at depth d reads path segment
 * d. The root has depth 0 and an empty name.
 */
public class CategoryTree
{
	private final Hashtable children;
	private final Vector itemIds;
	private final Vector pinnedIds;
	private final Hashtable idFlags;
	private final String name;
	private final int depth;
	private String tag;
	private String path;
	private Short icon;
	private String hint;
	private boolean expanded;
	private byte kind;
	private byte level;
	private String subtext;
	private final CategoryTree parent;
	private long version;
	
	/**
	 * Movelets with an extended record go to pinnedIds and get no flag. Others go to itemIds, with
	 * their priority2 byte stored in idFlags. A muid already in the target list is ignored.
	 */
	private void addItemId(final Synevel synevel) {
		final Integer n = new Integer(synevel.getMuid());
		if (synevel.isExtended()) {
			if (!this.pinnedIds.contains(n)) {
				this.pinnedIds.addElement(n);
			}
		}
		else if (!this.itemIds.contains(n)) {
			this.itemIds.addElement(n);
			this.idFlags.put(n, new Byte(synevel.getPriority()));
		}
	}
	
	public CategoryTree addChild(final String s, final String s2, final String s3, final byte b, final byte b2, final String s4, final Short n, final String s5, final boolean b3, final long n2, final int n3) {
		// Any existing child with the same name is replaced. The child's depth is the
		// caller-supplied n3.
		final CategoryTree hierarchicalCategoryState = new CategoryTree(s, s2, s3, b, this, n2, n3, b2, s4, n, s5, b3);
		this.children.put(s, hierarchicalCategoryState);
		return hierarchicalCategoryState;
	}
	
	/**
	 * Returns a new table holding only the children at level 0. Later changes to the tree do not
	 * show in it.
	 */
	public Hashtable getTopLevelChildren() {
		final Hashtable<Object, Object> hashtable = new Hashtable<Object, Object>();
		final Enumeration keys = this.children.keys();
		while (keys.hasMoreElements()) {
			final String s = (String)keys.nextElement();
			final CategoryTree hierarchicalCategoryState = (CategoryTree)this.children.get(s);
			if (hierarchicalCategoryState.getLevel() == 0) {
				hashtable.put(s, hierarchicalCategoryState);
			}
		}
		return hashtable;
	}
	
	public Vector getPinnedIds() {
		// Returns the live vector, so changes by the caller alter this node.
		return this.pinnedIds;
	}
	
	public Vector getVisibleItemIds() {
		final Vector<Integer> vector = new Vector<Integer>();
		for (int size = this.itemIds.size(), i = 0; i < size; ++i) {
			final Integer n = (Integer)this.itemIds.elementAt(i);
			// Keeps ids whose flag byte is 0. Every itemIds entry has an idFlags entry, because
			// both are added and removed together.
			if (((Byte)this.idFlags.get(n)) == 0) {
				vector.add(n);
			}
		}
		return vector;
	}
	
	public CategoryTree getChild(final String s) {
		final Object value = this.children.get(s);
		CategoryTree hierarchicalCategoryState;
		if (value != null) {
			hierarchicalCategoryState = (CategoryTree)value;
		}
		else {
			hierarchicalCategoryState = null;
		}
		return hierarchicalCategoryState;
	}
	
	public String getTag() {
		return this.tag;
	}
	
	public byte getKind() {
		return this.kind;
	}
	
	public String getName() {
		return this.name;
	}
	
	public long getVersion() {
		return this.version;
	}
	
	public Short getIcon() {
		return this.icon;
	}
	
	public String getPath() {
		return this.path;
	}
	
	public byte getLevel() {
		return this.level;
	}
	
	public String getSubtext() {
		return this.subtext;
	}
	
	public boolean isExpanded() {
		return this.expanded;
	}
	
	public String getHint() {
		return this.hint;
	}
	
	/**
	 * Counts itemIds in this node and all its descendants. Pinned ids are not counted.
	 */
	public int countItems() {
		int n = this.itemIds.size();
		final Enumeration keys = this.children.keys();
		while (keys.hasMoreElements()) {
			n += ((CategoryTree)this.children.get(keys.nextElement())).countItems();
		}
		return n;
	}
	
	public CategoryTree[] getChildrenAtLevel(final int n) {
		final Vector<CategoryTree> vector = new Vector<CategoryTree>();
		// Blank keys are skipped. The order follows Hashtable enumeration, not level or name.
		final Enumeration keys = this.children.keys();
		while (keys.hasMoreElements()) {
			final String s = (String)keys.nextElement();
			if (!StringUtil.isBlank(s)) {
				final CategoryTree hierarchicalCategoryState = (CategoryTree)this.children.get(s);
				if (hierarchicalCategoryState.getLevel() != n) {
					continue;
				}
				vector.add(hierarchicalCategoryState);
			}
		}
		final CategoryTree[] array = new CategoryTree[vector.size()];
		vector.copyInto(array);
		return array;
	}
	
	public Integer[] getItemIdsAtLevel(final int n) {
		final Vector<Integer> vector = new Vector<Integer>();
		for (int size = this.itemIds.size(), i = 0; i < size; ++i) {
			final Integer n2 = (Integer)this.itemIds.elementAt(i);
			if (this.idFlags.containsKey(n2) && ((Byte)this.idFlags.get(n2)) == n) {
				vector.add(n2);
			}
		}
		final Integer[] array = new Integer[vector.size()];
		vector.copyInto(array);
		return array;
	}
	
	/**
	 * array holds the path segments. The other arrays hold per-depth attributes and must be at
	 * least as long as the path. Each call consumes one segment. The synevel lands at the first
	 * node where the path ends or a segment is blank.
	 */
	public void merge(final String[] array, final String[] array2, final String[] array3, final byte[] array4, final byte[] array5, final byte[] array6, final String[] array7, final String[] array8, final boolean[] array9, final Synevel synevel, final long version) {
		if (this.depth < array.length) {
			final String s = array[this.depth];
			if (!StringUtil.isBlank(s)) {
				CategoryTree hierarchicalCategoryState = this.getChild(s);
				if (hierarchicalCategoryState != null) {
					// an older version only fills in a missing tag
					if (version < hierarchicalCategoryState.version) {
						if (StringUtil.isBlank(hierarchicalCategoryState.tag) && !StringUtil.isBlank(array3[this.depth])) {
							hierarchicalCategoryState.tag = array3[this.depth];
						}
					}
					else {
						// An equal or newer version overwrites every attribute, but a blank tag
						// never clears an existing one.
						hierarchicalCategoryState.subtext = array2[this.depth];
						hierarchicalCategoryState.version = version;
						hierarchicalCategoryState.kind = array4[this.depth];
						hierarchicalCategoryState.level = array5[this.depth];
						hierarchicalCategoryState.path = array7[this.depth];
						// The byte is widened to short with its sign kept, so -1 stays -1.
						hierarchicalCategoryState.icon = new Short((short)array6[this.depth]);
						hierarchicalCategoryState.hint = array8[this.depth];
						hierarchicalCategoryState.expanded = array9[this.depth];
						if (!StringUtil.isBlank(array3[this.depth])) {
							hierarchicalCategoryState.tag = array3[this.depth];
						}
					}
				}
				else {
					// The new child gets depth + 1 so the recursive call reads the next segment.
					hierarchicalCategoryState = this.addChild(s, array2[this.depth], array3[this.depth], array4[this.depth], array5[this.depth], array7[this.depth], new Short((short)array6[this.depth]), array8[this.depth], array9[this.depth], version, this.depth + 1);
				}
				hierarchicalCategoryState.merge(array, array2, array3, array4, array5, array6, array7, array8, array9, synevel, version);
				return;
			}
		}
		this.addItemId(synevel);
	}
	
	@Override
	public String toString() {
		return "HierarchicalCategoryState [_categoryLevel=" + this.depth + ", _categoryName=" + this.name + "]";
	}
	
	public boolean isEmpty() {
		return this.itemIds.isEmpty() && this.children.isEmpty() && this.pinnedIds.isEmpty();
	}
	
	public void removeItem(final String[] array, final Synevel synevel) {
		this.removeItemById(array, new Integer(synevel.getMuid()));
	}
	
	public void removeItemById(final String[] array, final Integer n) {
		// The id is removed from every node along the path, not only from the node where it was
		// added.
		if (this.depth < array.length) {
			final String s = array[this.depth];
			if (!StringUtil.isBlank(s)) {
				final CategoryTree hierarchicalCategoryState = (CategoryTree)this.children.get(s);
				// If a child on the path is missing, this returns without removing the id from
				// this node.
				if (hierarchicalCategoryState == null) {
					return;
				}
				hierarchicalCategoryState.removeItemById(array, n);
				if (hierarchicalCategoryState.isEmpty()) {
					// A child left with no items, pins or children is dropped.
					this.children.remove(s);
				}
			}
		}
		this.removeId(n);
	}
	
	public void removeId(final Integer n) {
		this.itemIds.removeElement(n);
		this.pinnedIds.removeElement(n);
		this.idFlags.remove(n);
	}
	
	private CategoryTree(final String name, final String subtext, final String tag, final byte kind, final CategoryTree parent, final long version, final int depth, final byte level, final String path, final Short icon, final String hint, final boolean expanded) {
		super();
		this.children = new Hashtable();
		this.itemIds = new Vector();
		this.pinnedIds = new Vector();
		this.idFlags = new Hashtable();
		// Overwritten by the version argument a few lines below.
		this.version = Short.MIN_VALUE;
		this.parent = parent;
		this.name = name;
		this.subtext = subtext;
		this.tag = tag;
		this.kind = kind;
		this.version = version;
		this.depth = depth;
		this.level = level;
		this.path = path;
		this.icon = icon;
		this.hint = hint;
		this.expanded = expanded;
	}
	
	public CategoryTree() {
		// Root node: empty name, depth 0, version 0, no parent.
		this("", null, null, (byte)0, null, 0L, 0, (byte)0, null, null, null, false);
	}
}
