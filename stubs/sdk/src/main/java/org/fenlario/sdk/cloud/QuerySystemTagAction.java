// Stand-in for the platform SDK: only what the adapter calls.
package org.fenlario.sdk.cloud;

public class QuerySystemTagAction extends QueryAction {
}
