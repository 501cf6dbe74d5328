package prism.framework.index;

/**
 * 
 * <p>
 * 
 * This is a marker inteface.
 * 
 * </p>
 */

public interface IMsgContainer {

}
