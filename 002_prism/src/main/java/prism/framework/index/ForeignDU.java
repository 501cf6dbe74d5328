package prism.framework.index;

import prism.framework.footprint.AbsLocation;

/**
 * A DU standing for a foreign type, whose name is looked up
 * in its name space by a foreign key.
 */

public class ForeignDU extends OODU {

    private int key_;

    /**
     * The name parts are empty because fullName comes from the name space lookup by key.
     */
    public ForeignDU(final int key, final INameSpace space) {
        super("", "", "", space);
        key_ = key;
        final AbsLocation l = new AbsLocation(new Void(), this, 0, 0);
        setLocation(l);
    }

    @Override
    public String fullName() {
        return getSpace().lookUpForeign(key_);
    }

    /**
     * A ForeignDU never matches any element, not even itself.
     */
    @Override
    public boolean isSameAs(final SourceElement element) {
        return false;
    }
}
