package org.melvevan.aal.common.datatypes;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.util.EDataTypeEList;

/**
 * The list of primitive values that a metamodel hands in for a numerical feature. Each value has its
 * numerical datatype at the same position of {@link #getDelegationList()}, which knows its XML text.
 */
public abstract class ToPrimitiveEList<P, D extends AbstractNumericalDatatype> extends EDataTypeEList<P> {

	private static final long serialVersionUID = 1L;

	private final List<D> delegationList = new ArrayList<D>();

	public ToPrimitiveEList(Class<?> dataClass, InternalEObject owner, int featureID) {
		super(dataClass, owner, featureID);
	}

	/**
	 * The numerical datatype that stands for the primitive value.
	 */
	protected abstract D toDatatype(P value);

	public List<D> getDelegationList() {
		return delegationList;
	}

	@Override
	protected void didAdd(int index, P newObject) {
		delegationList.add(index, toDatatype(newObject));
	}

	@Override
	protected void didSet(int index, P newObject, P oldObject) {
		delegationList.set(index, toDatatype(newObject));
	}

	@Override
	protected void didRemove(int index, P oldObject) {
		delegationList.remove(index);
	}

	@Override
	protected void didClear(int size, Object[] oldObjects) {
		delegationList.clear();
	}

	@Override
	protected void didMove(int index, P movedObject, int oldIndex) {
		delegationList.add(index, delegationList.remove(oldIndex));
	}
}
