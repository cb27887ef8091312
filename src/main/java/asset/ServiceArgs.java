package asset;

/**
 * The arguments of a service task: the same builder as RequestArgs, under the name the tasks use.
 */
public class ServiceArgs extends RequestArgs {
}
