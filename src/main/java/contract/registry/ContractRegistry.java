package contract.registry;

import activity.result.ActivityResultContract;

/**
 * Maps an argument class to the ActivityResultContract used for it.
 */
public interface ContractRegistry {
    ActivityResultContract<?, ?> getContract(Class<?> argClass);
}
