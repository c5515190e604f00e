package contract.registry;

/**
 * Maps an argument class to the ResultAdapter used for it.
 */
public interface ContractRegistry {
    ResultAdapter getContract(Class<?> argClass);
}
