/*
 * Builds a tree of named categories in which each node keeps its children by segment name, plus
 * the ids of the synevels filed at that node. merge walks one path segment per depth, creating or
 * updating children from per-depth attribute arrays under a version check, and files the synevel's
 * id where the walk stops. removeItemById walks the same path, removes the id and prunes children
 * it leaves empty. A root comes from the no-argument constructor at depth 0, and each new child is
 * created through addChild.
 */
package app.menu.model;

import app.synevel.Synevel;
import app.util.StringUtil;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class CategoryTree
{
	/**
	 * Keyed by segment name. Because this is a Hashtable, enumeration order is unspecified, and
	 * the level queries return children in that order.
	 */
	private final Hashtable children;
	/**
	 * Ids of non-extended synevels, each held at most once and kept in insertion order; each one
	 * has its priority byte in idFlags.
	 */
	private final Vector itemIds;
	/**
	 * Ids of extended synevels; these get no idFlags entry.
	 */
	private final Vector pinnedIds;
	private final Hashtable idFlags;
	private final String name;
	/**
	 * Index of the segment that this node's merge reads; a child created by merge gets its
	 * parent's depth plus one.
	 */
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
	/**
	 * Version of the last merge that overwrote this node's attributes; an older merge may only
	 * fill in a blank tag.
	 */
	private long version;
	
	/**
	 * Files the synevel by its muid. Duplicates are ignored, so a repeated merge keeps the
	 * priority recorded first.
	 */
	private void addItemId(final Synevel synevel) {
		final Integer muid = new Integer(synevel.getMuid());
		if (synevel.isExtended()) {
			if (!this.pinnedIds.contains(muid)) {
				this.pinnedIds.addElement(muid);
			}
		}
		else if (!this.itemIds.contains(muid)) {
			this.itemIds.addElement(muid);
			this.idFlags.put(muid, new Byte(synevel.getPriority()));
		}
	}
	
	public CategoryTree addChild(final String name, final String subtext, final String tag, final byte kind, final byte level, final String path, final Short icon, final String hint, final boolean expanded, final long version, final int depth) {
		// Any existing child with the same name is replaced. The child's depth is the
		// caller-supplied depth.
		final CategoryTree child = new CategoryTree(name, subtext, tag, kind, this, version, depth, level, path, icon, hint, expanded);
		this.children.put(name, child);
		return child;
	}
	
	/**
	 * Looks only at direct children whose level is 0 and returns them in a new table, so
	 * grandchildren are never included.
	 */
	public Hashtable getTopLevelChildren() {
		final Hashtable<Object, Object> hashtable = new Hashtable<Object, Object>();
		final Enumeration keys = this.children.keys();
		while (keys.hasMoreElements()) {
			final String key = (String)keys.nextElement();
			final CategoryTree child = (CategoryTree)this.children.get(key);
			if (child.getLevel() == 0) {
				hashtable.put(key, child);
			}
		}
		return hashtable;
	}
	
	/**
	 * Returns the internal vector itself, so changes the caller makes to it alter this node.
	 */
	public Vector getPinnedIds() {
		return this.pinnedIds;
	}
	
	/**
	 * Keeps, in insertion order, the ids whose stored priority byte is 0. addItemId gives every id
	 * in itemIds an idFlags entry, so the unboxing finds a value.
	 */
	public Vector getVisibleItemIds() {
		final Vector<Integer> vector = new Vector<Integer>();
		for (int size = this.itemIds.size(), i = 0; i < size; ++i) {
			final Integer id = (Integer)this.itemIds.elementAt(i);
			if (((Byte)this.idFlags.get(id)) == 0) {
				vector.add(id);
			}
		}
		return vector;
	}
	
	public CategoryTree getChild(final String name) {
		final Object value = this.children.get(name);
		CategoryTree child;
		if (value != null) {
			child = (CategoryTree)value;
		}
		else {
			child = null;
		}
		return child;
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
	 * Counts this node's non-pinned ids plus those of every descendant, found recursively; pinned
	 * ids are never counted. A root with 2 ids and one child with 3 gives 5.
	 */
	public int countItems() {
		int count = this.itemIds.size();
		final Enumeration keys = this.children.keys();
		while (keys.hasMoreElements()) {
			count += ((CategoryTree)this.children.get(keys.nextElement())).countItems();
		}
		return count;
	}
	
	/**
	 * Returns only direct children whose level matches and skips entries under a blank key.
	 */
	public CategoryTree[] getChildrenAtLevel(final int level) {
		final Vector<CategoryTree> vector = new Vector<CategoryTree>();
		final Enumeration keys = this.children.keys();
		while (keys.hasMoreElements()) {
			final String key = (String)keys.nextElement();
			if (!StringUtil.isBlank(key)) {
				final CategoryTree child = (CategoryTree)this.children.get(key);
				if (child.getLevel() != level) {
					continue;
				}
				vector.add(child);
			}
		}
		final CategoryTree[] array = new CategoryTree[vector.size()];
		vector.copyInto(array);
		return array;
	}
	
	/**
	 * Matches level against each id's stored priority byte, not against a child's level field.
	 */
	public Integer[] getItemIdsAtLevel(final int level) {
		final Vector<Integer> vector = new Vector<Integer>();
		for (int size = this.itemIds.size(), i = 0; i < size; ++i) {
			final Integer id = (Integer)this.itemIds.elementAt(i);
			if (this.idFlags.containsKey(id) && ((Byte)this.idFlags.get(id)) == level) {
				vector.add(id);
			}
		}
		final Integer[] array = new Integer[vector.size()];
		vector.copyInto(array);
		return array;
	}
	
	/**
	 * segments holds the path segments. The other arrays hold per-depth attributes and must be at
	 * least as long as the path. Each call consumes one segment. The synevel lands at the first
	 * node where the path ends or a segment is blank.
	 */
	public void merge(final String[] segments, final String[] subtexts, final String[] tags, final byte[] kinds, final byte[] levels, final byte[] icons, final String[] paths, final String[] hints, final boolean[] expanded, final Synevel synevel, final long version) {
		// Once depth reaches the segment count, the walk ends at this node.
		if (this.depth < segments.length) {
			final String name = segments[this.depth];
			if (!StringUtil.isBlank(name)) {
				CategoryTree child = this.getChild(name);
				if (child != null) {
					// an older version only fills in a missing tag
					if (version < child.version) {
						if (StringUtil.isBlank(child.tag) && !StringUtil.isBlank(tags[this.depth])) {
							child.tag = tags[this.depth];
						}
					}
					else {
						// A merge with an equal or newer version overwrites every attribute, but a
						// blank new tag keeps the old one. For example, a child at version 5 is
						// fully updated by version 5, while version 4 can only fill in its blank
						// tag.
						child.subtext = subtexts[this.depth];
						child.version = version;
						child.kind = kinds[this.depth];
						child.level = levels[this.depth];
						child.path = paths[this.depth];
						// The icon byte is widened with its sign and gets no 228 offset here, so
						// -1 is stored as -1.
						child.icon = new Short((short)icons[this.depth]);
						child.hint = hints[this.depth];
						child.expanded = expanded[this.depth];
						if (!StringUtil.isBlank(tags[this.depth])) {
							child.tag = tags[this.depth];
						}
					}
				}
				else {
					// depth + 1 makes the child's merge read the next segment.
					child = this.addChild(name, subtexts[this.depth], tags[this.depth], kinds[this.depth], levels[this.depth], paths[this.depth], new Short((short)icons[this.depth]), hints[this.depth], expanded[this.depth], version, this.depth + 1);
				}
				// Returning right after the recursion keeps the synevel from also being filed at
				// this node.
				child.merge(segments, subtexts, tags, kinds, levels, icons, paths, hints, expanded, synevel, version);
				return;
			}
		}
		this.addItemId(synevel);
	}
	
	@Override
	public String toString() {
		return "HierarchicalCategoryState [_categoryLevel=" + this.depth + ", _categoryName=" + this.name + "]";
	}
	
	/**
	 * removeItemById relies on this test to prune a child once it holds no ids, pins or children.
	 */
	public boolean isEmpty() {
		return this.itemIds.isEmpty() && this.children.isEmpty() && this.pinnedIds.isEmpty();
	}
	
	public void removeItem(final String[] segments, final Synevel synevel) {
		this.removeItemById(segments, new Integer(synevel.getMuid()));
	}
	
	/**
	 * If a child on the path is missing, the walk stops and nothing is removed anywhere. Otherwise
	 * the id is removed at each node along the path, from the deepest node back up, and any child
	 * emptied along the way is dropped from its parent.
	 */
	public void removeItemById(final String[] segments, final Integer id) {
		if (this.depth < segments.length) {
			final String name = segments[this.depth];
			if (!StringUtil.isBlank(name)) {
				final CategoryTree child = (CategoryTree)this.children.get(name);
				if (child == null) {
					return;
				}
				child.removeItemById(segments, id);
				if (child.isEmpty()) {
					this.children.remove(name);
				}
			}
		}
		this.removeId(id);
	}
	
	/**
	 * Removes the id from both lists and drops its priority; an id that is absent is simply
	 * ignored.
	 */
	public void removeId(final Integer id) {
		this.itemIds.removeElement(id);
		this.pinnedIds.removeElement(id);
		this.idFlags.remove(id);
	}
	
	private CategoryTree(final String name, final String subtext, final String tag, final byte kind, final CategoryTree parent, final long version, final int depth, final byte level, final String path, final Short icon, final String hint, final boolean expanded) {
		super();
		this.children = new Hashtable();
		this.itemIds = new Vector();
		this.pinnedIds = new Vector();
		this.idFlags = new Hashtable();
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
	
	/**
	 * Creates a root with an empty name, depth 0, level 0, version 0 and no parent.
	 */
	public CategoryTree() {
		this("", null, null, (byte)0, null, 0L, 0, (byte)0, null, null, null, false);
	}
}
