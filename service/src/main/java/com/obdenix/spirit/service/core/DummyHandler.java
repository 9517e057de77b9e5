/*
 * Handler that ignores the request and always returns a success response.
 */
package com.obdenix.spirit.service.core;

public class DummyHandler extends AbstractServiceHandler
{

	@Override
	public IServiceResponse handle(IServiceCoreRequest request)
	{
		return SimpleServiceResponse.createSuccessResponse("成功");
	}

}
