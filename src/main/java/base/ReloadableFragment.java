package base;

/**
 * A BaseFragment that can load its content again.
 */
public abstract class ReloadableFragment extends BaseFragment {

    /**
     * Made abstract again, so every subclass must write its own reload instead of inheriting the
     * empty one.
     */
    @Override
    public abstract void reload();
}
